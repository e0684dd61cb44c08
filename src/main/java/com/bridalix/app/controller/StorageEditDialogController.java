package com.bridalix.app.controller;

import java.io.File;

import com.bridalix.app.Main;
import com.bridalix.managementsystem.Storage;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

/**
 * Edits the name, description and image of one storage. The values are written onto the storage
 * only on OK; the caller stages it.
 */
public class StorageEditDialogController {

	@FXML
	private TextField nameField;
	@FXML
	private TextField descriptionField;

	/**
	 * Longest side, in pixels, of a chosen image.
	 */
	static final int imageSize = 150;

	private Stage dialogStage;
	private Storage storage;
	private String imageBytesString = null;
	private boolean okClicked = false;

	public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
	}

	public void setStorage(Storage storage) {
		this.storage = storage;
		nameField.setText(storage.getName());
		descriptionField.setText(storage.getDescription());
	}

	public boolean isOkClicked() {
		return okClicked;
	}

	@FXML
	private void handleChooseImage() {
		String chosen = chooseImage(dialogStage);
		if (chosen != null) {
			imageBytesString = chosen;
		}
	}

	@FXML
	private void handleOk() {
		String errorMessage = "";
		if (nameField.getText() == null || nameField.getText().length() == 0) {
			errorMessage += "Введите название!\n";
		}
		if (isInputValid(dialogStage, errorMessage)) {
			storage.setName(nameField.getText());
			storage.setDescription(descriptionField.getText());
			if (imageBytesString != null) {
				storage.setImageBytes(imageBytesString);
			}
			okClicked = true;
			dialogStage.close();
		}
	}

	@FXML
	private void handleCancel() {
		dialogStage.close();
	}

	/**
	 * Asks for a PNG or JPEG file and returns it as Main's image text, or null when none is chosen.
	 */
	static String chooseImage(Stage owner) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Изображение");
		fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG, JPEG", "*.png", "*.jpg", "*.jpeg"));
		File file = fileChooser.showOpenDialog(owner);
		return file == null ? null : Main.readImageToBytesString(file.getPath(), imageSize);
	}

	/**
	 * Shows the accumulated errors of any dialog here in one error Alert, and returns true when
	 * there are none.
	 */
	static boolean isInputValid(Stage dialogStage, String errorMessage) {
		if (errorMessage.length() == 0) {
			return true;
		}
		Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.initOwner(dialogStage);
		alert.setTitle("");
		alert.setHeaderText("Пожалуйста, исправьте неверные поля");
		alert.setContentText(errorMessage);

		alert.showAndWait();

		return false;
	}
}
