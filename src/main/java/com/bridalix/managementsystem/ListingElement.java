/*
 * Base for elements that keep a pending list of Product objects, with linear lookups in that list,
 * a recursive id search over any sorted SystemElement list, and a JavaFX observable copy of a
 * list. Subclasses supply the database side: commitProducts writes the pending list, and the load
 * methods fetch products by name fragment and/or row window.
 */
package com.bridalix.managementsystem;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public abstract class ListingElement extends SystemElement {
	
	/**
	 * Pending products waiting for commitProducts; subclasses clear it after a successful commit.
	 */
	protected List<Product> products = new ArrayList<Product>();
	
	public List<Product> getProducts() {
		return products;
	}	
	
    public void addProduct(Product p) {
    	products.add(p);
    }
    
    /**
     * Both id and name must match; the first match wins, and null means no match.
     */
    public Product getProduct(int productId, String name) {
    	for (Product p : products) {
    		if (p.getId() == productId && p.getName().equals(name))
    			return p;
    	}
    	return null;
    }
    
    public Product getProduct(int productId) {
    	for (Product p : products) {
    		if (p.getId() == productId) {
    			return p;
    		}
    	}
    	return null;
    }
    
    // Binary search by id; expects elements sorted by ascending id
    public<T extends SystemElement> T getSystemElement(List<T> elements, int id) {
		// Lists of fewer than 3 elements are scanned; larger ones split at size/2 and compare the
		// last id of the left half. Example: ids [4,5,6], id 5: left half [4] ends below 5, so
		// [5,6] is scanned and 5 returned.
		if (elements.size() < 3) {
			for (T s : elements) {
				if (s.getId() == id) return s;
			}
			return null;
		}
		else {
			List<T> leftElements = elements.subList(0, elements.size()/2);
			T res;
			if ((res = leftElements.get(leftElements.size()-1)).getId() == id)
				return res;
			if (res.getId() > id)
				return getSystemElement(leftElements, id);
			return getSystemElement(elements.subList(elements.size()/2, elements.size()), id);
		}
	}
    
    /**
     * Copies the elements into a new observable list, so later changes to the source list are not
     * reflected.
     */
    public static<T extends SystemElement> ObservableList<T> getObservableList(List<T> elements) {
    	return FXCollections.observableArrayList(elements);
    }
    
    public void clearProducts() {
    	products.clear();
    }
   
    public abstract void commitProducts();
    public abstract List<Product> loadProductsByTag(String contains);
    public abstract List<Product> loadProductsByIndex(int start, int end);
    public abstract List<Product> loadProductsByTagIndex(String contains, int start, int end);
    public abstract List<Product> loadExcludedProductsByTagIndex(String contains, int start, int end);
}
