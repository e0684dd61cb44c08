/*
 * A modal dialog that pages through products from a ListingElement source, filtered by the search
 * text, and lets the user pick one and give it a count. The page position lives in period, and
 * every load passes period - pageSize as the offset and pageSize as the limit to
 * loadExcludedProductsByTagIndex. The caller must call setStSys before any search or page change,
 * and setDialogStage before OK or cancel. After the dialog closes, getProduct returns the last
 * product taken by a click or by OK.
 */
package com.bridalix.app.controller;

import com.bridalix.managementsystem.ListingElement;
import com.bridalix.managementsystem.Product;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

public class SelectSharedProductDialogController {

	@FXML
	private TextField searchField;
	@FXML
	private TextField countField;
	
	@FXML
	private TableColumn<Product, String> descriptionColumn;
	@FXML
	private TableColumn<Product, String> intColumn;
	@FXML
	private TableColumn<Product, String> productNameColumn;
	@FXML
	private TableView<Product> productsTable;
	@FXML
	private Label currentPeriodLabel;

	/**
	 * Page size. Each page covers the index window [period - pageSize, period), so the first
	 * page is 0-13.
	 */
	private final int pageSize = 13;
	/**
	 * Exclusive upper bound of the current page; it starts at pageSize so that the first load uses
	 * offset 0.
	 */
	private int period = pageSize;
	
	private Stage dialogStage;
	/**
	 * Stays null until a row is clicked or OK passes validation.
	 */
	private Product product = null;
    private ListingElement StSys;

    /**
     * Init after loading of fxml-file.
     */
    @FXML
    private void initialize() {
        productNameColumn.setCellValueFactory(new PropertyValueFactory<Product, String>("name"));
        intColumn.setCellValueFactory(new PropertyValueFactory<Product, String>("price"));
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<Product, String>("description"));
        
        productsTable.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                if (click.getClickCount() == 1) {
                	// Acts only on a non-empty table with a selected row whose id is not negative.
                	if (productsTable.getItems().size() > 0 && productsTable.getSelectionModel().getSelectedItem() != null
                			&& productsTable.getSelectionModel().getSelectedItem().getId() >= 0) {
                		product = productsTable.getSelectionModel().getSelectedItem();
                    	product.setNew();
                	}
                }
            }
        });
        // Resets the window and its label without loading rows; rows appear only after a search or
        // a page change.
        setPeriod(pageSize);
    }
    
    public void handleSearch() {
    	// A search does not reset period, so searching while on the third page (period 39) loads
    	// from offset 26.
    	productsTable.setItems(ListingElement.getObservableList(StSys.loadExcludedProductsByTagIndex(searchField.getText(), period - pageSize, pageSize)));
    }
    
    @FXML
    private void handleNextPage() {
    	// Advances only when the current page is full; a page shorter than pageSize is treated as
    	// the last. For example, period 13 becomes 26 and the load uses offset 13.
    	if (productsTable.getItems().size() >= pageSize) {
    		setPeriod(period + pageSize);
    	       productsTable.setItems(ListingElement.getObservableList(StSys.loadExcludedProductsByTagIndex(searchField.getText(), period - pageSize, pageSize)));
    	}
    }
    
    @FXML
    private void handlePerviousPage() {
    	// Does nothing on the first page; otherwise it steps back one page and never goes below
    	// pageSize, so period 26 becomes 13 and the load uses offset 0.
    	if (period != pageSize) {
    		if (period > pageSize) {
    			setPeriod(period - pageSize);
    		} else {
    			setPeriod(pageSize);
    		}
    	       productsTable.setItems(ListingElement.getObservableList(StSys.loadExcludedProductsByTagIndex(searchField.getText(), period - pageSize, pageSize)));
    	}
    }

    /**
     * Sets the stage of this dialog.
     * 
     * @param dialogStage
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }
    
    public Product getProduct() {
    	return this.product;
    }

    /**
     * Called when the user clicks ok.
     */
    @FXML
    private void handleOk() {
        if (isInputValid()) {
        	// Takes the current selection, replacing any product taken by a click, and stores the
        	// parsed count on it.
        	product = productsTable.getSelectionModel().getSelectedItem();
        	product.setNew();
        	product.setCount(Integer.parseInt(countField.getText()));

            dialogStage.close();
        }
    }

    /**
     * Called when the user clicks cancel.
     */
    @FXML
    private void handleCancel() {
        dialogStage.close();
    }

    /**
     * Validates the user input in the text fields.
     * 
     * @return true if the input is valid
     */
    private boolean isInputValid() {
        String errorMessage = "";
        
        if (productsTable.getSelectionModel().getSelectedIndex() < 0) {
            errorMessage += "Выберите продукт!\n";
        }
        // Zero is accepted; negative numbers and text that parseInt rejects, including an empty
        // field, add the same message.
        try {
        	if (Integer.parseInt(countField.getText()) < 0) {
                errorMessage += "Выберите корректное количество!\n";
        	}
        } catch(Exception e) {
            errorMessage += "Выберите корректное количество!\n";
        }

        // Both messages can be collected together, and the verdict and any display are left to the
        // shared StorageEditDialogController check.
        return StorageEditDialogController.isInputValid(dialogStage, errorMessage);
    }

	private void setPeriod(int period) {
		this.period = period;
		// For period 26 the label reads "13-26".
		currentPeriodLabel.setText((period - pageSize)  + "-" + period);
	}

    public <T extends ListingElement> void setStSys(T StSys) {
        this.StSys = StSys;
    }
}
