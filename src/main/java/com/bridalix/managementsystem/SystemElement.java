package com.bridalix.managementsystem;

/**
 * Base of everything kept in the database. status tells the commit methods what to do with a staged
 * element: 0 inserts it, 1 updates it, 2 deletes it. A new object starts at 0.
 */
public abstract class SystemElement {
	
	protected int id;
	protected String name;
	protected String description;
	protected String imageBytesString;
	protected int status = 0;
	
	public int getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getImageBytes() {
		return imageBytesString;
	}
	
	public void setImageBytes(String imageBytesString) {
		this.imageBytesString = imageBytesString;
	}
	
	public int getStatus() {
		return status;
	}
	
	public void setNew() {
		status = 0;
	}
	
	public void setForChange() {
		status = 1;
	}
	
	public void setForDelete() {
		status = 2;
	}
}
