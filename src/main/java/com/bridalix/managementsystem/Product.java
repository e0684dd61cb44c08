package com.bridalix.managementsystem;

/**
 * A product of the general list (count -1) or of one storage (its count there).
 */
public class Product extends SystemElement {
	
	int price;
	int count;
	
	public Product(int id, String name, String description, int price, int count, String imageBytesString) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.price = price;
		this.count = count;
		this.imageBytesString = imageBytesString;
	}
	
	public int getPrice() {
		return price;
	}
	
	public void setPrice(int price) {
		this.price = price;
	}
	
	public int getCount() {
		return count;
	}
	
	public void setCount(int count) {
		this.count = count;
	}
}
