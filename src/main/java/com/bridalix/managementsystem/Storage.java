/*
 * A storage location whose pending Product list records stock changes in the products_state table,
 * keyed by this storage's id and each product's id. It has no connection of its own: queries,
 * updates, printing and the commit markers all go through the parent ManagementSystem, so its
 * writes share the parent's failed flag and transaction. The load methods join products with
 * products_state to return products with this storage's count, and loadExcludedProductsByTagIndex
 * returns products with no stock row here.
 */
package com.bridalix.managementsystem;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Storage extends ListingElement {
	
	/**
	 * Every database call goes through parent, so it has to be set before any load or commit.
	 */
	ManagementSystem parent;

	public Storage(ManagementSystem parent, int id, String name, String description, String imageBytesString) {
		this.parent = parent;
		this.id = id;
		this.name = name;
		this.description = description;
		this.imageBytesString = imageBytesString;
	}
	
	@Override
	public void commitProducts() {
		parent.beginCommit();
		for (Product p : products) {
			// 0 adds a stock row, 1 sets its count, 2 removes it; only this storage's row is
			// touched, unlike a product delete in ManagementSystem, which clears every storage.
			switch (p.getStatus()) {
				case 0:
					print("add product in storage.");
					// Ids and counts are ints, so they go into quoted literals without escaping.
					String query = "INSERT INTO products_state (storage_id, product_id, count) VALUES ('" + id + "', '" + p.getId() + "', '" + p.getCount() + "')";
					executeUpdate(query);
					break;
				case 1:
					query = "UPDATE products_state SET count = '" + p.getCount() + "' WHERE storage_id = '" + id + "' AND product_id = '" + p.getId() + "'";
					executeUpdate(query);
					print(p.getName() + " changed in " + name + " storage.");
					break;
				case 2:
					query = "DELETE FROM products_state WHERE product_id = '" + p.getId() + "'" + " AND storage_id = '" + id + "'";
					executeUpdate(query);
					print(p.getName() + " deleted from " + name + " storage.");
					break;
			}	 
		}
		// Pending changes are dropped once written, so a second commit writes nothing. If a write
		// fails, the whole commit is undone and they all stay pending.
		if (parent.endCommit()) {
			products.clear();
			print("Products list cleaned");
		}
	}
	
	@Override
	public List<Product> loadProductsByTag(String contains) {
		// Putting the storage id in the ON clause of an inner join filters rows just as WHERE
		// would.
		String query = "SELECT pr.id, pr.name, pr.price, pr.description, pr.image, st.count FROM products pr INNER JOIN products_state st ON pr.id = st.product_id"
				+ " AND st.storage_id = '" + id + "'" + " AND name LIKE '%" + ManagementSystem.escape(contains) + "%'";
		return loadProducts(query);
	}
	
	@Override
	public List<Product> loadProductsByTagIndex(String contains, int start, int end) {
		String query = "SELECT pr.id, pr.name, pr.price, pr.description, pr.image, st.count FROM products pr INNER JOIN products_state st ON pr.id = st.product_id"
				+ " AND st.storage_id = '" + id + "'" + " AND name LIKE '%" + ManagementSystem.escape(contains) + "%' LIMIT " + start + ", " + end;
		return loadProducts(query);
	}
	
	@Override
	public List<Product> loadProductsByIndex(int start, int end) {
		String query = "SELECT pr.id, pr.name, pr.price, pr.description, pr.image, st.count FROM products pr INNER JOIN products_state st ON pr.id = st.product_id"
				+ " AND st.storage_id = '" + id + "'" + " LIMIT " + start + ", " + end;
		return loadProducts(query);
	}
	
	private List<Product> loadProducts(String query) {
		ResultSet rs = executeQuery(query);
		List<Product> res = new ArrayList<Product>();
		try {
			while (rs != null && rs.next()) {
				// count comes from the products_state row of this storage.
				res.add(new Product(rs.getInt("id"), rs.getString("name"), rs.getString("description"), rs.getInt("price"), rs.getInt("count"), rs.getString("image")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	@Override
	public List<Product> loadExcludedProductsByTagIndex(String contains, int start, int end) {
		// The storage condition sits in ON so products without a row here still appear with NULL
		// columns, and WHERE keeps only those; their NULL count is read by getInt as 0.
		String query = "SELECT pr.id, pr.name, pr.price, pr.description, pr.image, st.count FROM products pr LEFT JOIN products_state st ON pr.id = st.product_id"
				+ " AND st.storage_id = '" + id + "'" + " WHERE st.product_id is NULL AND name LIKE '%" + ManagementSystem.escape(contains) + "%' LIMIT " + start + ", " + end;
		return loadProducts(query);
	}
	
	private void print(String str) {
		parent.print(str);
	}
	
	public void executeUpdate(String query) {
		// A failure here sets the parent's failed flag, so it undoes the surrounding commit.
		parent.executeUpdate(query);
	}
	
	public ResultSet executeQuery(String query) {
		return parent.executeQuery(query);
	}
}
