/*
 * Drives the storages view: the first start builds an empty database, the panel shows the selected
 * storage with its recent transactions, and storages are added, edited and deleted through the
 * dialog and saved with the confirming alert.
 */
package com.bridalix.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.testfx.api.FxToolkit;

import com.bridalix.managementsystem.Storage;
import com.bridalix.managementsystem.Transaction;

import javafx.scene.control.ButtonType;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;

class StoragesViewTest extends ProgramTest {

	@Test
	void firstStartMakesTheDatabaseAndShowsStoragesWithTheLast20Transactions() throws Exception {
		start();
		assertEquals("Storage Management System - Главная", title());
		// The first start alone creates the storages table, still empty.
		assertEquals(List.of("0"), rows("SELECT COUNT(*) FROM storages"));

		// One storage and 25 transactions, all with the same timestamp.
		String[] seed = new String[26];
		seed[0] = "INSERT INTO storages (name, description, image) VALUES ('Север', 'Холодный', 'null')";
		for (int i = 1; i <= 25; i++) {
			seed[i] = "INSERT INTO transactions (storage_name, product_name, tr_date, count, description) VALUES ('Север', 'Товар " + i
					+ "', '2026-01-01 10:00:00.0', " + i + ", 'Привоз')";
		}
		start(seed);
		// At start, the first storage's details are shown without a click.
		assertEquals("Север", text("#storageNameLabel"));
		assertEquals("Холодный", text("#descriptionLabel"));
		TableView<Transaction> transactions = top("#transactionsTable");
		// Only 20 of the 25 are listed, last inserted first: Товар 25 down to Товар 6.
		assertEquals(20, transactions.getItems().size());
		assertEquals("Товар 25", transactions.getItems().get(0).getProductName());
		assertEquals("Товар 6", transactions.getItems().get(19).getProductName());
	}

	@Test
	void newStorageIsSavedAndStaysAfterARestart() throws Exception {
		start();
		clickOn("Добавить");
		// An empty name is refused with an alert, and the dialog stays open.
		clickOn("ОК");
		assertTrue(answer(ButtonType.OK).contains("Введите название!"));
		type("#nameField", "Склад Юг");
		type("#descriptionField", "Запасной");
		clickOn("ОК");
		clickOn("Сохранить");
		// The save alert names the staged storage.
		assertTrue(answer(ButtonType.OK).contains("Склад Юг"));
		assertEquals(List.of("Склад Юг|Запасной"), rows("SELECT name, description FROM storages"));

		// A restart reads the storage back from the database.
		FxToolkit.setupApplication(Main.class);
		assertEquals(List.of("Склад Юг"), names("#storagesTable"));
	}

	@Test
	void editedStorageKeepsNameDescriptionAndImage() throws Exception {
		start("INSERT INTO storages (name, description, image) VALUES ('Север', 'Старый', 'null')");
		clickOn("Север");
		clickOn("Изменить");
		type("#nameField", "Восток");
		type("#descriptionField", "Новый");
		clickOn("ОК");
		// The image button opens the system's file chooser, which has no headless form; the
		// staged storage gets the image text that the chooser's file gives.
		TableView<Storage> storages = top("#storagesTable");
		storages.getSelectionModel().getSelectedItem().setImageBytes(Main.readImageToBytesString(imageFile(), 150));
		clickOn("Сохранить");
		answer(ButtonType.OK);

		// The name, the description and the new image text all reached the row.
		assertEquals(List.of("Восток|Новый|[-119, 80, 78, 71"), rows("SELECT name, description, substr(image, 1, 17) FROM storages"));
		clickOn("Восток");
		assertEquals("Восток", text("#storageNameLabel"));
		ImageView avatar = top("#storageAvatar");
		// The 300x200 picture was stored scaled to a height of 100.
		assertEquals(100, avatar.getImage().getHeight());
	}

	@Test
	void deletedStorageGoesWithItsProducts() throws Exception {
		start("INSERT INTO storages (name, description, image) VALUES ('Север', '', 'null')",
				"INSERT INTO storages (name, description, image) VALUES ('Юг', '', 'null')",
				"INSERT INTO products_state VALUES (1, 1, 5)", "INSERT INTO products_state VALUES (2, 1, 3)");
		clickOn("Север");
		clickOn("Удалить");
		answer(ButtonType.OK);
		clickOn("Сохранить");
		answer(ButtonType.OK);
		assertEquals(List.of("Юг"), rows("SELECT name FROM storages"));
		// Север's products_state row went with it; Юг's stays.
		assertEquals(List.of("2|1|3"), rows("SELECT * FROM products_state"));
	}
}
