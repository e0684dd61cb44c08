/*
 * Drives the products view of the running program, both for the general list and inside storage 1,
 * and checks the rows each action leaves in the database. Each test seeds SQL through start, moves
 * through the windows as a user does, and answers the alerts. press clicks inside the dialog shown
 * last, where the view behind has buttons of the same text.
 */
package com.bridalix.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.bridalix.managementsystem.Product;

import javafx.scene.control.ButtonType;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.ImageView;

class ProductsViewTest extends ProgramTest {

	/**
	 * The only storage seeded, so it gets id 1.
	 */
	static final String storage = "INSERT INTO storages (name, description, image) VALUES ('Север', '', 'null')";

	/**
	 * Ids follow insertion order, which the startInStorage tests rely on when seeding
	 * products_state.
	 */
	static String product(String name, int price) {
		return "INSERT INTO products (name, description, price, image) VALUES ('" + name + "', 'о " + name + "', " + price + ", 'null')";
	}

	/**
	 * Products 1 apple and 2 banana lie in storage 1, with counts 10 and 2.
	 */
	void startInStorage(String... more) throws Exception {
		List<String> seed = new ArrayList<>(List.of(storage, product("apple", 5), product("banana", 7),
				"INSERT INTO products_state VALUES (1, 1, 10)", "INSERT INTO products_state VALUES (1, 2, 2)"));
		seed.addAll(List.of(more));
		start(seed.toArray(new String[0]));
		doubleClickOn("Север");
	}

	@Test
	void generalListPagesSearchesAndShowsDetails() throws Exception {
		List<String> seed = new ArrayList<>();
		// 35 products, Товар 10 to Товар 44, split into pages of 15: 15, 15 and 5.
		for (int i = 10; i < 45; i++) {
			seed.add(product("Товар " + i, i));
		}
		// Only product 1 gets a real image, which the details panel shows at the end.
		seed.add("UPDATE products SET image = '" + Main.readImageToBytesString(imageFile(), 150) + "' WHERE id = 1");
		start(seed.toArray(new String[0]));
		clickOn("Вся продукция");
		assertTrue(title().endsWith("Продукция - Общий список продукции"));
		assertEquals(15, names("#productsTable").size());
		clickOn(">");
		assertEquals("15-30", text("#currentPeriodLabel"));
		assertEquals(15, names("#productsTable").size());
		// The second page starts at the 16th product: 10 + 15 = 25.
		assertEquals("Товар 25", names("#productsTable").get(0));
		clickOn(">");
		// The second click finds no later page, so the view stays at 30-45.
		clickOn(">");
		assertEquals("30-45", text("#currentPeriodLabel"));
		assertEquals(List.of("Товар 40", "Товар 41", "Товар 42", "Товар 43", "Товар 44"), names("#productsTable"));
		clickOn("<");
		clickOn("<");
		assertEquals("Товар 10", names("#productsTable").get(0));

		// "р 1" matches Товар 10 to Товар 19, ten products.
		clickOn("#searchField").write("р 1");
		clickOn("Поиск");
		assertEquals(10, names("#productsTable").size());
		clickOn("Товар 10");
		assertEquals("о Товар 10", text("#descriptionLabel"));
		assertEquals("10", text("#priceLabel"));
		// The 300x200 picture was stored scaled to 150x100.
		assertEquals(100, ((ImageView) top("#productAvatar")).getImage().getHeight());
	}

	@Test
	void newProductOfTheGeneralList() throws Exception {
		start();
		clickOn("Вся продукция");
		clickOn("Добавить");
		// For the general list, the count field is hidden.
		assertTrue(!top("#countField").isVisible());
		type("#priceField", "дорого");
		clickOn("ОК");
		// Both errors arrive in one alert, name first.
		assertTrue(answer(ButtonType.OK).contains("Введите название!\nВведите корректную цену!"));
		type("#nameField", "Груша");
		type("#priceField", "42");
		clickOn("ОК");
		clickOn("Сохранить");
		answer(ButtonType.OK);
		assertEquals(List.of("Груша|42"), rows("SELECT name, price FROM products"));
	}

	@Test
	void editedProductOfTheGeneralList() throws Exception {
		start(product("apple", 5));
		clickOn("Вся продукция");
		clickOn("apple");
		clickOn("Изменить");
		type("#nameField", "Яблоко");
		type("#priceField", "9");
		type("#descriptionField", "Красное");
		clickOn("ОК");
		// The file chooser has no headless form: the staged product gets the chooser's image text.
		TableView<Product> products = top("#productsTable");
		products.getSelectionModel().getSelectedItem().setImageBytes(Main.readImageToBytesString(imageFile(), 150));
		clickOn("Сохранить");
		answer(ButtonType.OK);
		// Only the start of the stored image text is compared, enough to show that it replaced
		// 'null'.
		assertEquals(List.of("Яблоко|9|Красное|[-119, 80, 78, 71"), rows("SELECT name, price, description, substr(image, 1, 17) FROM products"));
	}

	@Test
	void productDeletedFromTheGeneralListLeavesEveryStorage() throws Exception {
		// Apple lies in storages 1 and 2.
		start(storage, product("apple", 5), product("banana", 7), "INSERT INTO products_state VALUES (1, 1, 10)",
				"INSERT INTO products_state VALUES (2, 1, 3)", "INSERT INTO products_state VALUES (1, 2, 2)");
		clickOn("Вся продукция");
		clickOn("apple");
		clickOn("Удалить");
		assertTrue(answer(ButtonType.OK).startsWith("При удалении продукта"));
		clickOn("Сохранить");
		answer(ButtonType.OK);
		assertEquals(List.of("banana"), rows("SELECT name FROM products"));
		// Apple's rows are gone from every storage; banana's stays.
		assertEquals(List.of("1|2|2"), rows("SELECT * FROM products_state"));
	}

	@Test
	void doubleClickOpensOnlyASavedStorageWithCounts() throws Exception {
		startInStorage();
		assertTrue(title().endsWith("Продукция - Север"));
		assertEquals(List.of("apple", "banana"), names("#productsTable"));
		TableView<Product> products = top("#productsTable");
		// The third column is the count column.
		TableColumn<Product, ?> counts = products.getColumns().get(2);
		assertEquals("Количество", counts.getText());
		assertEquals(10, counts.getCellData(0));

		clickOn("Назад");
		// The new storage is staged but unsaved, so the double-click below keeps the main view.
		clickOn("Добавить");
		type("#nameField", "Новый");
		clickOn("ОК");
		doubleClickOn("Новый");
		assertEquals("Storage Management System - Главная", title());
	}

	@Test
	void productAddedToAStorageWithAnArrival() throws Exception {
		// 28 products lie outside the storage: apricot, cherry and Товар 10 to 35.
		List<String> outside = new ArrayList<>(List.of(product("apricot", 3), product("cherry", 4)));
		for (int i = 10; i < 36; i++) {
			outside.add(product("Товар " + i, i));
		}
		startInStorage(outside.toArray(new String[0]));
		clickOn("Добавить");
		press("Поиск");
		// The add dialog pages by 13: 13, 13, then Товар 34 and 35.
		assertEquals(13, names("#productsTable").size());
		press(">");
		assertEquals(13, names("#productsTable").size());
		press(">");
		assertEquals(List.of("Товар 34", "Товар 35"), names("#productsTable"));
		press("<");
		press("<");
		// Apple is already in the storage, so "ap" finds only apricot.
		type("#searchField", "ap");
		press("Поиск");
		assertEquals(List.of("apricot"), names("#productsTable"));

		press("apricot");
		type("#countField", "-1");
		press("ОК");
		assertTrue(answer(ButtonType.OK).contains("Выберите корректное количество!"));
		type("#countField", "много");
		press("ОК");
		assertTrue(answer(ButtonType.OK).contains("Выберите корректное количество!"));
		type("#countField", "7");
		press("ОК");
		clickOn("Сохранить");
		answer(ButtonType.OK);
		// Row (storage 1, product 3, count 7).
		assertEquals(List.of("1|3|7"), rows("SELECT * FROM products_state WHERE product_id = 3"));
		assertEquals(List.of("Север|apricot|7|Привоз"), rows("SELECT storage_name, product_name, count, description FROM transactions"));
		clickOn("Назад");
		// The arrival now shows among the storages view's transactions.
		assertEquals(List.of("Север"), names("#transactionsTable"));
	}

	@Test
	void changedCountsAreSavedWithTheirDifference() throws Exception {
		startInStorage();
		clickOn("apple");
		clickOn("Изменить");
		// In a storage only the count is editable.
		assertTrue(top("#nameField").isDisabled());
		type("#countField", "-2");
		clickOn("ОК");
		assertTrue(answer(ButtonType.OK).contains("Выберите корректное количество!"));
		type("#countField", "7");
		clickOn("ОК");
		clickOn("banana");
		clickOn("Изменить");
		type("#countField", "5");
		clickOn("ОК");
		// A second edit before saving shifts the staged transaction: 10, 7, 5 writes off 5, and
		// 2, 5, 1 turns the arrival into a write-off of 1.
		for (String[] edit : new String[][] { { "apple", "5" }, { "banana", "1" } }) {
			clickOn(edit[0]);
			clickOn("Изменить");
			type("#countField", edit[1]);
			clickOn("ОК");
		}
		clickOn("Сохранить");
		answer(ButtonType.OK);
		// Final counts 5 and 1, written as one write-off each.
		assertEquals(List.of("1|1|5", "1|2|1"), rows("SELECT * FROM products_state ORDER BY product_id"));
		assertEquals(List.of("apple|5|Списание", "banana|1|Списание"), rows("SELECT product_name, count, description FROM transactions"));
	}

	@Test
	void productDeletedFromAStorageStaysInTheGeneralList() throws Exception {
		// Apple also lies in storage 2 with count 4.
		startInStorage("INSERT INTO products_state VALUES (2, 1, 4)");
		clickOn("apple");
		clickOn("Удалить");
		answer(ButtonType.OK);
		clickOn("Сохранить");
		answer(ButtonType.OK);
		// Only storage 1's apple row goes; storage 2 keeps its 4, and the product stays in the
		// general list.
		assertEquals(List.of("1|2|2", "2|1|4"), rows("SELECT * FROM products_state"));
		assertEquals(List.of("apple", "banana"), rows("SELECT name FROM products"));
		// The whole count of 10 is written off.
		assertEquals(List.of("apple|10|Списание"), rows("SELECT product_name, count, description FROM transactions"));
	}

	@Test
	void backWithUnsavedChangesDropsOrSavesThem() throws Exception {
		startInStorage();
		clickOn("apple");
		clickOn("Удалить");
		answer(ButtonType.OK);
		clickOn("Назад");
		// OK drops the staged delete, so both rows remain.
		assertTrue(answer(ButtonType.OK).startsWith("Есть несохраненные изменения"));
		assertEquals("Storage Management System - Главная", title());
		assertEquals(2, rows("SELECT * FROM products_state").size());

		doubleClickOn("Север");
		clickOn("apple");
		clickOn("Удалить");
		answer(ButtonType.OK);
		clickOn("Назад");
		// Cancel on the first alert leads to a confirmation, and OK there saves the delete.
		answer(ButtonType.CANCEL);
		assertTrue(answer(ButtonType.OK).startsWith("Подтвердите изменения продуктов"));
		assertEquals("Storage Management System - Главная", title());
		assertEquals(List.of("1|2|2"), rows("SELECT * FROM products_state"));
	}
}
