package com.bridalix.app;

import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Drives the real program headless: system.db in the working directory (target/), windows and
 * dialogs found as a user sees them.
 */
abstract class ProgramTest extends FxRobot {

	@BeforeAll
	static void registerStage() throws Exception {
		FxToolkit.registerPrimaryStage();
	}

	/**
	 * Starts the program on a new system.db; where seed rows are given, writes them and starts it
	 * again so that it loads them.
	 */
	void start(String... seed) throws Exception {
		FxToolkit.cleanupStages();
		new File("system.db").delete();
		FxToolkit.setupApplication(Main.class);
		if (seed.length > 0) {
			try (Connection con = DriverManager.getConnection("jdbc:sqlite:system.db"); Statement st = con.createStatement()) {
				for (String sql : seed) {
					st.executeUpdate(sql);
				}
			}
			FxToolkit.setupApplication(Main.class);
		}
	}

	static List<String> rows(String sql) throws SQLException {
		return rows("system.db", sql);
	}

	static List<String> rows(String db, String sql) throws SQLException {
		List<String> res = new ArrayList<>();
		try (Connection con = DriverManager.getConnection("jdbc:sqlite:" + db);
				ResultSet rs = con.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				String row = rs.getString(1);
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					row += "|" + rs.getString(i);
				}
				res.add(row);
			}
		}
		return res;
	}

	String title() {
		return ((Stage) FxToolkit.toolkitContext().getRegisteredStage()).getTitle();
	}

	/**
	 * The node in the window shown last, so a dialog's fields are not taken for the view's.
	 */
	<T extends Node> T top(String query) {
		List<Window> windows = listWindows();
		return from(windows.get(windows.size() - 1).getScene().getRoot()).lookup(query).query();
	}

	/**
	 * Clicks the node of that text or selector in the window shown last.
	 */
	void press(String query) {
		clickOn((Node) top(query));
	}

	String text(String query) {
		return ((Labeled) top(query)).getText();
	}

	List<String> names(String table) {
		List<String> res = new ArrayList<>();
		for (Object item : ((TableView<?>) top(table)).getItems()) {
			res.add(((com.bridalix.managementsystem.SystemElement) item).getName());
		}
		return res;
	}

	void type(String field, String value) {
		TextField f = top(field);
		clickOn(f).push(KeyCode.CONTROL, KeyCode.A).write(value);
	}

	/**
	 * Answers the open Alert, and returns its header and text.
	 */
	String answer(ButtonType button) {
		DialogPane pane = lookup(".dialog-pane").queryAs(DialogPane.class);
		String said = pane.getHeaderText() + "\n" + pane.getContentText();
		clickOn(pane.lookupButton(button));
		return said;
	}

	/**
	 * A 300x200 PNG, such as a user picks for an avatar.
	 */
	static String imageFile() throws Exception {
		File file = File.createTempFile("avatar", ".png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.getPath();
	}
}
