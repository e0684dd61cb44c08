/*
 * A record of a stock movement, with the storage name kept in the inherited name field next to
 * product name, count, date and description. The five-argument constructor builds staged entries
 * without an id; the six-argument one adds the database id for loaded rows.
 */
package com.bridalix.managementsystem;

import java.util.Date;

public class Transaction extends SystemElement {
	
	String productName;
	int count;
	Date date;
	
	Transaction(String storageName, String productName, Date date, int count, String description) {
		this.name = storageName;
		this.productName = productName;
		this.date = date;
		this.count = count;
		this.description = description;
	}
	
	Transaction(int id, String storageName, String productName, Date date, int count, String description) {
		// Delegates, then sets the id, which the five-argument form leaves unset.
		this(storageName, productName, date, count, description);
		this.id = id;
	}
		
	public String getProductName() {
		return productName;
	}

	public int getCount() {
		return count;
	}

	public Date getDate() {
		return date;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
