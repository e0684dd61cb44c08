/*
 * Holds one SQLite connection and pending lists of storages, products and transactions, which
 * callers stage with add methods and write with commitStorages, commitProducts or
 * commitTransactions. Each commit wraps its writes in beginCommit and endCommit so they are kept
 * or rolled back together, and clears its pending list only when they are kept. For storages and
 * products, the status of each entry picks insert (0), update (1) or delete (2). Load methods
 * build SELECT statements and map rows into new objects without touching the pending lists;
 * Storage objects run their SQL and commit markers through this class.
 */
package com.bridalix.managementsystem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ManagementSystem extends ListingElement {
	
	private Connection con;
	/**
	 * One shared Statement: running another query or update on it closes the ResultSet it returned
	 * last, so each load reads its rows fully before the next call.
	 */
	private Statement st;
	private List<Storage> storages = new ArrayList<Storage>();
	private List<Transaction> transactions = new ArrayList<Transaction>();
	// Set when a write fails, so that endCommit undoes the commit it belongs to.
	private boolean failed;
		
	/**
	 * A missing driver class is only printed; the connection attempt then reports the failure. The
	 * url is appended to the jdbc:sqlite: prefix, and id is set to -1, the same id addStorage
	 * gives a storage not yet inserted.
	 */
	public ManagementSystem(String url) throws SQLException {
		try {
			Class.forName("org.sqlite.JDBC");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		this.con = DriverManager.getConnection("jdbc:sqlite:" + url);
		this.st = con.createStatement();
		id = -1;
	}
	
	// Transactions implementation
	
	public List<Transaction> getTransactions() {
		return transactions;
	}
	
	public Transaction getTransaction(int transactionID) {
		// The search relies on the pending transactions being ordered by ascending id.
		return getSystemElement(transactions, transactionID);
	}
	
	public Transaction getTransaction(String storageName, String productName) {
		// A transaction keeps its storage name in name, so both names are compared here.
		for (Transaction t : transactions) {
    		if (t.getName().equals(storageName) && t.getProductName().equals(productName))
    			return t;
    	}
    	return null;
	}
	
	// Storages implementation
	
	public List<Storage> loadStorages() {
		// Returns a fresh list of rows and leaves the pending storages alone; a failed query gives
		// an empty list.
		String query = "SELECT * FROM storages";
		ResultSet rs = executeQuery(query);
		List<Storage> res = new ArrayList<Storage>();
		try {
			while (rs != null && rs.next()) {
				res.add(new Storage(this, rs.getInt("id"), rs.getString("name"), rs.getString("description"), rs.getString("image")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}
	
	public void addStorage(String name, String description, String image) {
		storages.add(new Storage(this, -1, name, description, image));
	}
	
	public void addStorage(Storage storage) {
		storages.add(storage);
	}

	public List<Storage> getStorages() {
		return storages;
	}
	
	/**
	 * Index into the pending list, not a storage id.
	 */
	public Storage getStorage(int index) {
		return storages.get(index);	
	}
	
	public Storage getStorageById(int storageId) {
    	return getSystemElement(storages, storageId);
    }
	
	public void commitStorages() {
		beginCommit();
		for (Storage s : storages) {
			// 0 inserts a new row, 1 updates an existing one by id, 2 deletes it; other values are
			// skipped.
			switch (s.getStatus()) {
				case 0:
					print("new storage.");
					String query = "INSERT INTO storages (name, description, image) VALUES (?, ?, ?)";
					// String.valueOf turns a null field into the text "null", not SQL NULL.
					executePreparedUpdate(query, String.valueOf(s.getName()), String.valueOf(s.getDescription()),
							String.valueOf(s.getImageBytes()));
					break;
				case 1:
					query = "UPDATE storages SET name = ?, description = ?";
					// The image column is rewritten only when an image string is present, so
					// editing name or description keeps the stored image.
					if (s.getImageBytes().length() > 0) {
						query += ", image = ?";
						query += " WHERE id = '" + s.getId() + "'";
						executePreparedUpdate(query, String.valueOf(s.getName()), String.valueOf(s.getDescription()),
								String.valueOf(s.getImageBytes()));
					} else {
						query += " WHERE id = '" + s.getId() + "'";
						executePreparedUpdate(query, String.valueOf(s.getName()), String.valueOf(s.getDescription()));
					}
					break;
				case 2:
					// Stock rows of the storage are removed before the storage row itself, so none
					// are left pointing at the deleted id.
					query = "DELETE FROM products_state WHERE storage_id = '" + s.getId() + "'";
					executeUpdate(query);
					print("All products deleted from " + s.getName() + " storage.");
					query = "DELETE FROM storages WHERE id = '" + s.getId() + "'";
					executeUpdate(query);
					break;
			}	 
		}
		// Pending storages are dropped once written, so a second commit writes nothing. If a write
		// fails, the whole commit is undone and they all stay pending.
		if (endCommit()) {
			storages.clear();
			print("Products list cleaned");
		}
	}
	
	// Products implementation
	
	@Override
	public List<Product> loadProductsByTag(String contains) {
		// Quotes in the fragment are doubled by escape; % and _ in it still act as LIKE wildcards.
		String query = "SELECT * FROM products WHERE name LIKE '%" + escape(contains) + "%'";
		return loadProducts(query);
	}
	
	@Override
	public List<Product> loadProductsByTagIndex(String contains, int start, int end) {
		// SQLite's LIMIT a, b means skip a rows and return at most b, so end is a row count: start
		// 20, end 10 gives rows 21 to 30.
		String query = "SELECT * FROM products WHERE name LIKE '%" + escape(contains) + "%' LIMIT " + start + ", " + end;
		return loadProducts(query);
	}
	
	@Override
	public List<Product> loadProductsByIndex(int start, int end) {
		String query = "SELECT * FROM products LIMIT " + start + ", " + end;
		return loadProducts(query);
	}
		
	private List<Product> loadProducts(String query) {
		ResultSet rs = executeQuery(query);
		List<Product> res = new ArrayList<Product>();
		try {
			while (rs != null && rs.next()) {
				// Catalog rows carry no per-storage count, so -1 is passed in its place.
				res.add(new Product(rs.getInt("id"), rs.getString("name"), rs.getString("description"), rs.getInt("price"), -1, rs.getString("image")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return res;
	}

	@Override
	public List<Product> loadExcludedProductsByTagIndex(String contains, int start, int end) {
		return null;
	}
	
	@Override
	public void commitProducts() {
		beginCommit();
		for (Product p : products) {
			switch (p.getStatus()) {
				case 0:
					print("new product.");
					String query = "INSERT INTO products (name, price, description, image) VALUES (?, ?, ?, ?)";
					executePreparedUpdate(query, String.valueOf(p.getName()), String.valueOf(p.getPrice()),
							String.valueOf(p.getDescription()), String.valueOf(p.getImageBytes()));
					break;
				case 1:
					// Unlike storages, the image is always written here, including an empty one.
					query = "UPDATE products SET name = ?, price = ?, description = ?, image = ? WHERE id = '" + p.getId() + "'";
					executePreparedUpdate(query, String.valueOf(p.getName()), String.valueOf(p.getPrice()),
							String.valueOf(p.getDescription()), String.valueOf(p.getImageBytes()));
					break;
				case 2:
					// Stock rows in every storage go before the product row.
					query = "DELETE FROM products_state WHERE product_id = '" + p.getId() + "'";
					executeUpdate(query);
					print(p.getName() + " deleted from all storages.");
					query = "DELETE FROM products WHERE id = '" + p.getId() + "'";
					executeUpdate(query);
					print(p.getName() + " deleted from base");
					break;
			}	 
		}
		if (endCommit()) {
			products.clear();
			print("Products list cleaned");
		}
	}
	
	// Transactions implementation
	
	public void commitTransactions() {
		beginCommit();
		for (Transaction t : transactions) {
			String query = "INSERT INTO transactions (storage_name, product_name, tr_date, count, description) VALUES (?, ?, ?, ?, ?)";
			executePreparedUpdate(query, String.valueOf(t.getName()), String.valueOf(t.getProductName()),
					String.valueOf(t.getDate()), String.valueOf(t.getCount()), String.valueOf(t.getDescription()));
		}
		// The list is cleared only when the inserts were kept; on rollback they stay pending for a
		// retry.
		if (endCommit()) transactions.clear();
	}
	
	public void clearTransactions() {
		transactions.clear();
	}
	
	public List<Transaction> loadLastTransactions(int count) {
		// A count of 0 returns null rather than an empty list.
		if (count == 0) return null;
		ArrayList<Transaction> result = new ArrayList<Transaction>();
		// The offset is total minus count: 50 rows and count 10 skip 40 and read rows 41 to 50.
		// There is no ORDER BY, so "last" follows the order SQLite returns rows.
		String query = "SELECT * FROM transactions LIMIT " + count + " OFFSET (SELECT COUNT(*) FROM transactions)-" + count;
		ResultSet rs = executeQuery(query);
		try {
			while (rs != null && rs.next()) {
				result.add(new Transaction(rs.getInt("id"), rs.getString("storage_name"),
						rs.getString("product_name"), rs.getTimestamp("tr_date"),
								rs.getInt("count"), rs.getString("description")));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Reversed so the last row read comes first.
		Collections.reverse(result);
		return result;
	}
	
	public void addTransaction(String storageName, String productName, String description, int count) {
		// Staged transactions get the current time and no database id.
		transactions.add(new Transaction(storageName, productName, currentTime(), count, description));
	}

	/**
	 * Returns null on error and leaves failed untouched, so a failed read never rolls back a
	 * commit; callers check rs for null.
	 */
	public ResultSet executeQuery(String exQuery) {
		try {
			print("Query: " + exQuery);
			return st.executeQuery(exQuery);
		} catch (SQLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void executeUpdate(String exQuery) {
		try {
			print("Query: " + exQuery);
			// Errors are printed and recorded in failed instead of thrown, so the remaining writes
			// of a commit still run before endCommit rolls all of them back.
			st.executeUpdate(exQuery);
		} catch (SQLException e) {
			e.printStackTrace();
			failed = true;
		}
	}
	
	private void executePreparedUpdate(String exQuery, String... params) {
		try (PreparedStatement ps = con.prepareStatement(exQuery)) {
			for (int i = 0; i < params.length; i++) {
				// Parameters bind to the ? marks in order, starting at index 1, all as text; the
				// statement is closed by try-with-resources.
				ps.setString(i + 1, params[i]);
			}
			print("Query: " + exQuery);
			ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			failed = true;
		}
	}
	
	// The writes between beginCommit and endCommit are kept or undone together. endCommit returns
	// true when they are kept; a COMMIT that fails sets failed too, and is rolled back.
	void beginCommit() {
		// Reset before BEGIN so a failure from an earlier commit cannot roll back this one; a
		// failing BEGIN itself also marks the commit failed.
		failed = false;
		executeUpdate("BEGIN");
	}
	
	boolean endCommit() {
		// Example: all writes succeed but COMMIT throws, so failed becomes true, ROLLBACK runs
		// next and false is returned.
		if (!failed) executeUpdate("COMMIT");
		if (failed) executeUpdate("ROLLBACK");
		return !failed;
	}
	
	public void print(String message) {
		System.out.println("Management System: " + message);
	}
	
	// Doubles single quotes so a value can be embedded in an SQL string literal
	public static String escape(String value) {
		// A null value stays null, and string concatenation then puts the text "null" into the
		// query.
		return value == null ? null : value.replace("'", "''");
	}
	
	public static Timestamp currentTime() {
		// The timestamp has millisecond precision, taken from the system clock.
		Date date = new Date();
		return new Timestamp(date.getTime());
	}
}
