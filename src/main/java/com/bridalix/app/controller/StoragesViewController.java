/*
 * The main storages screen shows a table of storages, a detail pane for the selected one and a
 * table of the last 20 transactions. New, edited and deleted storages are passed to the system
 * through addStorage; edits are marked with setForChange and deletions with setForDelete.
 * saveStorageChanges asks for confirmation before calling commitStorages and then reloads the
 * table from mainApp. setMainApp must be called after FXML loading, because every handler reaches
 * the system and the dialogs through mainApp. Double-clicking a storage opens the products view
 * for that storage.
 */
package com.bridalix.app.controller;

import com.bridalix.app.Main;
import com.bridalix.managementsystem.Storage;
import com.bridalix.managementsystem.Transaction;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;

public class StoragesViewController  {

	/**
	 * Main view
	 */
	@FXML
	private TableView<Storage> storagesTable;
	@FXML
	private TableColumn<Storage, String> storageNameColumn;
	@FXML
	private TableColumn<Storage, String> descriptionColumn;

	/**
	 * Last transactions
	 */
	@FXML
	private TableView<Transaction> transactionsTable;
	@FXML
	private TableColumn<Transaction, String> storageNameTrColumn;
	@FXML
	private TableColumn<Transaction, String> productNameTrColumn;
	@FXML
	private TableColumn<Transaction, String> countTrColumn;
	@FXML
	private TableColumn<Transaction, String> dateTrColumn;
	@FXML
	private TableColumn<Transaction, String> descriptionTrColumn;
	
	/**
	 * Storage details
	 */
	@FXML
	private Label storageNameLabel;
	@FXML
	private Label descriptionLabel;
	@FXML
	private ImageView storageAvatar;
	/**
	 * Resource image used when a storage has no image bytes or its image cannot be decoded.
	 */
	private String defaultStorageAvatarName = "default_storage_avatar.png";

	private Main mainApp;
	
	/**
	 * A null storage clears both labels but leaves the avatar as it was.
	 */
	private void showStorageDetails(Storage storage) {
		if (storage != null) {
			storageNameLabel.setText(storage.getName());
			descriptionLabel.setText(storage.getDescription());
			// Any exception, including one from null image bytes, falls back to the default
			// avatar.
			try {
				if (storage.getImageBytes().length() > 0) {
					storageAvatar.setImage(Main.bytesToImage(storage.getImageBytes()));
				} else {
					storageAvatar.setImage(Main.readResourceImage(defaultStorageAvatarName));
				}
			} catch (Exception e) {
				storageAvatar.setImage(Main.readResourceImage(defaultStorageAvatarName));
			}
		} else {
			storageNameLabel.setText("");
			descriptionLabel.setText("");
		}
	}

    /**
     * Called when the user clicks on the new button.
     */
    @FXML
    private void handleNewStorage() {
        // The temporary storage is passed to the system and added to the table only when the
        // dialog reports OK; otherwise it is dropped.
        Storage tempStorage = new Storage(mainApp.getSystem(), -1, "", "", null);
        boolean okClicked = mainApp.showStorageEditDialog(tempStorage);
        if (okClicked) {
        	mainApp.getSystem().addStorage(tempStorage);
        	storagesTable.getItems().add(tempStorage);
        }
    }

    /**
     * Called when the user clicks the edit button.
     */
    @FXML
    private void handleEditStorage() {
        Storage selectedStorage = storagesTable.getSelectionModel().getSelectedItem();
        if (selectedStorage != null) {
            boolean okClicked = mainApp.showStorageEditDialog(selectedStorage);
            if (okClicked) {
            	// The edited storage is marked and passed to the system again; addStorage is used
            	// both for new storages and for changes.
            	selectedStorage.setForChange();
            	mainApp.getSystem().addStorage(selectedStorage);
            	
                int selectedIndex = storagesTable.getSelectionModel().getSelectedIndex();
                ObservableList<Storage> items = storagesTable.getItems();
                // The list itself has not changed, so the items are cleared and set again to force
                // the rows to redraw the edited values. The selection is then restored by index
                // and the details are refreshed.
                storagesTable.setItems(null);
                storagesTable.layout();
                storagesTable.setItems(items);
                storagesTable.getSelectionModel().select(selectedIndex);
                showStorageDetails(selectedStorage);
            }

        } else {
            // Nothing selected.
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.initOwner(mainApp.getPrimaryStage());
            alert.setTitle("Не выбран склад");
            alert.setHeaderText("Не выбран склад");
            alert.setContentText("Пожалуйста, выберите склад");
    		
            alert.showAndWait();
        }
    }

    /**
     * Called when the user clicks on the delete button.
     */
    @FXML
    private void handleDeleteStorage() {
        int selectedIndex = storagesTable.getSelectionModel().getSelectedIndex();
        if (selectedIndex >= 0) {
        	Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.initOwner(mainApp.getPrimaryStage());
			alert.setTitle("");
			alert.setHeaderText("При удалении склада, также удалится вся продукция!");
			alert.setContentText("Продолжить?");

			alert.showAndWait();

			// The storage is marked and passed to the system before it is removed from the table,
			// because after the removal that index no longer refers to it.
			if (alert.getResult() == ButtonType.OK) {
				storagesTable.getItems().get(selectedIndex).setForDelete();
				mainApp.getSystem().addStorage(storagesTable.getItems().get(selectedIndex));
				storagesTable.getItems().remove(selectedIndex);
			}
        } else {
            // Nothing selected.
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.initOwner(mainApp.getPrimaryStage());
            alert.setTitle("");
            alert.setHeaderText("Не выбран склад");
            alert.setContentText("Выберите склад для удаления.");

            alert.showAndWait();
        }
	}
	
    @FXML
    private void saveStorageChanges() {
    	// Does nothing when the system holds no storages; the confirmation lists each storage name
    	// on its own line.
    	if (mainApp.getSystem().getStorages().size() > 0) {
    		String changes = "";
    		for (Storage s : mainApp.getSystem().getStorages()) {
    			changes += s.getName() + "\n";
    		}
        	Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
			alert.initOwner(mainApp.getPrimaryStage());
			alert.setTitle("");
			alert.setHeaderText("Подтвердите изменения складов:");
			alert.setContentText(changes);

			alert.showAndWait();

			if (alert.getResult() == ButtonType.OK) {
				 mainApp.getSystem().commitStorages();
			}
			// Reloads the table whether or not OK was chosen.
			storagesTable.setItems(mainApp.loadStoragesData());
    	}
    }

    /**
     * Init after loading of fxml-file.
     */
    @FXML
    private void initialize() {
        storageNameColumn.setCellValueFactory(new PropertyValueFactory<Storage, String>("name"));
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<Storage, String>("description"));

        storageNameTrColumn.setCellValueFactory(new PropertyValueFactory<Transaction, String>("name"));
        productNameTrColumn.setCellValueFactory(new PropertyValueFactory<Transaction, String>("productName"));
        countTrColumn.setCellValueFactory(new PropertyValueFactory<Transaction, String>("count"));
        dateTrColumn.setCellValueFactory(new PropertyValueFactory<Transaction, String>("date"));
        descriptionTrColumn.setCellValueFactory(new PropertyValueFactory<Transaction, String>("description"));

        showStorageDetails(null);
        // Set here because showStorageDetails(null) leaves the avatar unchanged.
        storageAvatar.setImage(Main.readResourceImage(defaultStorageAvatarName));
        
        storagesTable.getSelectionModel().selectedItemProperty().addListener(
                new ChangeListener<Storage>() {
                    @Override
                    public void changed(ObservableValue<? extends Storage> observable, Storage oldValue, Storage newValue) {
                        showStorageDetails(newValue);
                    }
                });
        
        storagesTable.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent click) {
                // Double-click opens the products of the selected storage; rows with a negative id
                // are ignored.
                if (click.getClickCount() == 2) {
                	if (storagesTable.getSelectionModel().getSelectedItem() != null
                			&& storagesTable.getSelectionModel().getSelectedItem().getId() >= 0) {
                		mainApp.showProductsView(storagesTable.getSelectionModel().getSelectedItem());
                	}
                }
            }
        });
    }
    
    @FXML
    private void handleShowAllProducts() {
    	// Passes the system itself to the products view instead of a single storage.
    	mainApp.showProductsView(mainApp.getSystem());
    }
   
    /**
	 * Is called by the main application to give a reference back to itself.
	 * 
	 * @param mainApp
	 */
	public void setMainApp(Main mainApp) {
		this.mainApp = mainApp;
		storagesTable.setItems(mainApp.loadStoragesData());
		if (storagesTable.getItems().size() > 0) {
			// Selecting the first row fires the selection listener, which fills the detail pane.
			storagesTable.getSelectionModel().select(0);
		}

		transactionsTable.setItems(mainApp.loadLastTransactionsData(20));
	}
}
