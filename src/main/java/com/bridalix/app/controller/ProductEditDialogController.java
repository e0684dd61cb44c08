/*
 * Holds one product-edit dialog: the caller passes the stage, then the product, and after the
 * dialog closes reads isOkClicked. setProduct derives inStorage from the count and uses it to
 * choose the shown and enabled fields. handleOk reports every bad input in one alert through
 * StorageEditDialogController.isInputValid, and writes onto the product only when none remain.
 */
package com.bridalix.app.controller;

import com.bridalix.app.Main;
import com.bridalix.managementsystem.Product;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

/**
 * Edits one product. A product of the general list (count -1) gets its name, price, description
 * and image edited and shows no count. A product of a storage gets only its count edited, the one
 * value Storage.commitProducts saves; the rest is shown disabled.
 */
public class ProductEditDialogController {

	@FXML
	private TextField nameField;
	@FXML
	private TextField priceField;
	@FXML
	private TextField descriptionField;
	@FXML
	private Label countLabel;
	@FXML
	private TextField countField;
	@FXML
	private Button imageButton;

	private Stage dialogStage;
	private Main mainApp;
	private Product product;
	private boolean inStorage;
	/**
	 * Stays null unless an image is chosen; null keeps the product's current image on OK.
	 */
	private String imageBytesString = null;
	private boolean okClicked = false;

	public void setDialogStage(Stage dialogStage) {
		this.dialogStage = dialogStage;
	}

	public void setMainApp(Main mainApp) {
		this.mainApp = mainApp;
	}

	public void setProduct(Product product) {
		this.product = product;
		// A count of 0 still counts as in storage; only negative counts, such as -1, mark the
		// general list.
		inStorage = product.getCount() >= 0;
		nameField.setText(product.getName());
		priceField.setText(String.valueOf(product.getPrice()));
		descriptionField.setText(product.getDescription());
		// Set even for the general list, where "-1" sits in the hidden field.
		countField.setText(String.valueOf(product.getCount()));

		countLabel.setVisible(inStorage);
		countField.setVisible(inStorage);
		nameField.setDisable(inStorage);
		priceField.setDisable(inStorage);
		descriptionField.setDisable(inStorage);
		imageButton.setDisable(inStorage);
	}

	public boolean isOkClicked() {
		return okClicked;
	}

	@FXML
	private void handleChooseImage() {
		// A cancelled chooser gives null, which keeps any earlier choice.
		String chosen = StorageEditDialogController.chooseImage(dialogStage);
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
		try {
			// Parsed only as a check; the disabled field of a storage product holds its own price,
			// so the check passes there.
			Integer.parseInt(priceField.getText());
		} catch (Exception e) {
			errorMessage += "Введите корректную цену!\n";
		}
		// For a count of "-1" or "много", the same message is added.
		if (inStorage) {
			try {
				if (Integer.parseInt(countField.getText()) < 0) {
					errorMessage += "Выберите корректное количество!\n";
				}
			} catch (Exception e) {
				errorMessage += "Выберите корректное количество!\n";
			}
		}
		// On false, the alert has been shown and the dialog stays open for correction.
		if (StorageEditDialogController.isInputValid(dialogStage, errorMessage)) {
			product.setName(nameField.getText());
			product.setPrice(Integer.parseInt(priceField.getText()));
			product.setDescription(descriptionField.getText());
			if (inStorage) {
				product.setCount(Integer.parseInt(countField.getText()));
			}
			if (imageBytesString != null) {
				product.setImageBytes(imageBytesString);
			}
			// Set before closing so isOkClicked reports true once the dialog is gone.
			okClicked = true;
			dialogStage.close();
		}
	}

	@FXML
	private void handleCancel() {
		// Leaves the product untouched and okClicked false.
		dialogStage.close();
	}
}
