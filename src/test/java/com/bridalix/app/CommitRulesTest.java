/*
 * Checks ManagementSystem's storage commit against a fresh copy of the bundled empty database, and
 * the round trip of Main's image text.
 */
package com.bridalix.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bridalix.managementsystem.ManagementSystem;
import com.bridalix.managementsystem.Storage;

import javafx.scene.image.WritableImage;

/**
 * The commit rules that the views rest on, on a copy of the bundled empty database.
 */
class CommitRulesTest {

	File db;
	ManagementSystem system;

	@BeforeEach
	void open() throws Exception {
		// A new file per test keeps rows from leaking between tests.
		db = File.createTempFile("rules", ".db");
		Files.copy(Main.class.getResourceAsStream("/db/empty.db"), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
		system = new ManagementSystem(db.getPath());
	}

	List<String> rows(String sql) throws Exception {
		return ProgramTest.rows(db.getPath(), sql);
	}

	@Test
	void storagesAreInsertedUpdatedAndDeletedByStatus() throws Exception {
		// Each new storage is staged with status 0, so the commit inserts it.
		system.addStorage("A", "a", "img");
		system.addStorage("B", "b", "img");
		system.addStorage("C", "c", "img");
		// While another program holds the database, the commit fails and keeps all three pending.
		try (Connection other = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			other.createStatement().execute("BEGIN EXCLUSIVE");
			system.commitStorages();
		}
		// The failed commit left the staged list as it was.
		assertEquals(3, system.getStorages().size());
		system.commitStorages();
		// Rows are (storage id, product id, count): storages 3 and 2 each hold product 1.
		system.executeUpdate("INSERT INTO products_state VALUES (3, 1, 5)");
		system.executeUpdate("INSERT INTO products_state VALUES (2, 1, 4)");

		List<Storage> saved = system.loadStorages();
		saved.get(0).setName("A2");
		// An empty image text leaves the stored "img", as the expected row "1|A2|img" shows.
		saved.get(0).setImageBytes("");
		saved.get(0).setForChange();
		saved.get(1).setImageBytes("new");
		saved.get(1).setForChange();
		// Deleting storage 3 also removes its row (3, 1, 5), leaving only (2, 1, 4).
		saved.get(2).setForDelete();
		saved.forEach(system::addStorage);
		system.commitStorages();
		assertEquals(List.of("1|A2|img", "2|B|new"), rows("SELECT id, name, image FROM storages"));
		assertEquals(List.of("2|1|4"), rows("SELECT * FROM products_state"));

		// The staged list is emptied, so a second commit writes nothing.
		system.commitStorages();
		assertEquals(2, rows("SELECT * FROM storages").size());
	}

	@Test
	void imageTextRoundTrip() throws Exception {
		// A 300x200 picture scaled to a longest side of 150 gives 150x100.
		String text = Main.readImageToBytesString(ProgramTest.imageFile(), 150);
		WritableImage back = Main.bytesToImage(text);
		assertEquals(150, back.getWidth());
		assertEquals(100, back.getHeight());
		// The picture is never painted, so its pixels are opaque black.
		assertEquals(0xFF000000, back.getPixelReader().getArgb(0, 0));
		// Text that holds no image gives null.
		assertNull(Main.bytesToImage("[1, 2, 3]"));
	}
}
