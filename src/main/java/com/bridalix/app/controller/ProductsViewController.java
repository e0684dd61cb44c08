/*
 * Shows one ListingElement's products in a searchable table, fifteen rows per page, with the
 * selected product's details beside it. A negative element id keeps the third column on price. Any
 * other id switches that column to count and makes adds, edits and deletes also record or adjust a
 * pending transaction in the app's ManagementSystem. Changes are staged by passing the product to
 * StSys.addProduct, flagged by setForChange or setForDelete, and are committed only through
 * saveProductsChanges; handleBackButton either discards them or leads there. setMainApp must be
 * called before setListingElement, which runs the first search.
 */
package com.bridalix.app.controller;

import com.bridalix.app.Main;
import com.bridalix.managementsystem.ListingElement;
import com.bridalix.managementsystem.Product;
import com.bridalix.managementsystem.Transaction;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.ImageView;

public class ProductsViewController {
	
	@FXML
	private TextField searchField;
	
	@FXML
	private TableView<Product> productsTable;
	@FXML
	private TableColumn<Product,String> productNameColumn;
	@FXML
	private TableColumn<Product,String> descriptionColumn;
	@FXML
	private TableColumn<Product,String> intColumn;
	@FXML
	private Label totalCountLabel;
	@FXML
	private Label currentPeriodLabel;
	@FXML
	private Label productNameLabel;
	@FXML
	private Label descriptionLabel;
	@FXML
	private Label priceLabel;
	@FXML
	private Label countLabel;
	@FXML
	private Label countLangLabel;
	@FXML
	private ImageView productAvatar;
	
	/**
	 * Page size. period is the exclusive upper bound of the current page, which covers
	 * period-pageSize to period. For example, period 30 shows rows 15 to 30.
	 */
	private final int pageSize = 15;
	private int period = pageSize;
	
	private String defalutProductAvatarName = "default_product_avatar.png";
	
	private Main mainApp;
	/**
	 * The sign of its getId chooses between the two behaviours throughout, and its pending
	 * products are the unsaved changes.
	 */
	private ListingElement StSys;
	
	@FXML
	private void initialize() {
		// PropertyValueFactory reads the named getters by reflection; setListingElement later
		// rebinds intColumn to count for non-negative ids.
		productNameColumn.setCellValueFactory(new PropertyValueFactory<Product,String>("name"));
		descriptionColumn.setCellValueFactory(new PropertyValueFactory<Product,String>("description"));
		intColumn.setCellValueFactory(new PropertyValueFactory<Product,String>("price"));
		
		productsTable.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Product>() {
		@Override
		public void changed(ObservableValue<? extends Product> observable, Product oldValue, Product newValue) {
				showProductDetails(newValue);
			}	
		});
		productAvatar.setImage(Main.readResourceImage(defalutProductAvatarName));
	}
	
	@FXML
	private void handleSearch() {
		// A new search always restarts at the first page, which is offset 0 with 15 rows.
		setPeriod(pageSize);
		productsTable.setItems(ListingElement.getObservableList(
				StSys.loadProductsByTagIndex(searchField.getText(), period-pageSize, pageSize)));
	}
	@FXML
	private void handleNextPage() {
		// Only a full page advances. With 15 rows at period 15, the next load uses offset 15,
		// while a page of 9 rows stays put.
		if(productsTable.getItems().size()>=pageSize) {
			setPeriod(period+pageSize);
			productsTable.setItems(ListingElement.getObservableList(
					StSys.loadProductsByTagIndex(searchField.getText(), period-pageSize, pageSize)));
		}
	}
	
	@FXML
	private void handlePerviousPage() {
		// On the first page nothing reloads; otherwise period steps back one page, never below
		// pageSize, and the same search text is reused.
		if(period!=pageSize) {
			if(period>pageSize) {
				setPeriod(period-pageSize);
			} else {
				setPeriod(pageSize);
			}
			productsTable.setItems(ListingElement.getObservableList(
					StSys.loadProductsByTagIndex(searchField.getText(), period-pageSize, pageSize)));
		}
	}
	
	private void showProductDetails(Product product) {
			if(product!=null) {
				productNameLabel.setText(product.getName());
				descriptionLabel.setText(product.getDescription());
				if(product.getPrice()>-1) {
					priceLabel.setText(String.valueOf(product.getPrice()));
				}
				if(product.getCount()>0) {
					countLabel.setText(String.valueOf(product.getCount()));
					countLabel.setVisible(true);
					countLangLabel.setVisible(true);
				} else {
					countLabel.setVisible(false);
					countLangLabel.setVisible(false);
				}
				
				// An empty image string keeps the current avatar. Any exception, such as from a
				// null string or a NumberFormatException from bytesToImage, falls back to the
				// default avatar.
				try {
					if(product.getImageBytes().length()>0) {
							productAvatar.setImage(Main.bytesToImage(product.getImageBytes()));
					}
				} catch(Exception e) {
					productAvatar.setImage(Main.readResourceImage(defalutProductAvatarName));
				}
				
			} else {
				productNameLabel.setText("");
				descriptionLabel.setText("");
				priceLabel.setText("");
				countLabel.setText("");
				productAvatar.setImage(Main.readResourceImage(defalutProductAvatarName));
			}
	}
	
	@FXML
	private void handleNewProduct() {
		Product tempProduct = null;
		boolean okClicked;
		// A negative id means a new product is typed into the edit dialog; otherwise one is picked
		// in the select dialog.
		if(StSys.getId()<0) {
			tempProduct = new Product(-1,"","",0,-1,null);
			okClicked = mainApp.showProductEditDialog(tempProduct);
		} else {
			tempProduct = mainApp.showSelectSharedProductDialog(StSys);
			try {
				// The pick is accepted only with a count above 0; a null result throws here and is
				// treated as a cancel.
				okClicked = tempProduct.getCount()>0;
			} catch(Exception e) {
				okClicked = false;
			}
		}
		if(okClicked) {
			// Staged in StSys and, for non-negative ids, logged as a pending "Привоз" of the full
			// count. The row is appended to the current page without a reload.
			StSys.addProduct(tempProduct);
			if(StSys.getId()>=0) {
				mainApp.getSystem().addTransaction(StSys.getName(), tempProduct.getName(), "Привоз", tempProduct.getCount());
			}
			productsTable.getItems().add(tempProduct);
		}
	}
	
	@FXML
	private void handleEditProduct() {
		Product selectedProduct = productsTable.getSelectionModel().getSelectedItem();
		if(selectedProduct!=null) {
			// Looked up before the dialog to learn whether this product already has a staged
			// change.
			Product pendingProduct = StSys.getProduct(selectedProduct.getId(), selectedProduct.getName());
			// Captured before the dialog, because the dialog edits selectedProduct in place and
			// the delta is needed afterwards.
			int originalCount = selectedProduct.getCount();
			boolean okClicked = mainApp.showProductEditDialog(selectedProduct);
			if(okClicked) {
				// If a pending entry already exists, edits are copied onto it and its transaction
				// is shifted by the delta and named by the rule below. For example, 10 edited to 14
				// adds 4; a write-off grows as the count falls, so 10 edited to 7 and then to 5
				// turns "Списание" 3 into "Списание" 5.
				if(pendingProduct!=null) {
					pendingProduct.setPrice(selectedProduct.getPrice());
					pendingProduct.setCount(selectedProduct.getCount());
					pendingProduct.setDescription(selectedProduct.getDescription());
					pendingProduct.setImageBytes(selectedProduct.getImageBytes());
					if(StSys.getId()>=0) {
						Transaction t = mainApp.getSystem().getTransaction(StSys.getName(), selectedProduct.getName());
						if(t!=null) {
							// Converts the old transaction to a signed removal, where "Списание"
							// is positive and "Привоз" negative. For example, a staged "Привоз" 4
							// (10 to 14) that is then edited from 14 to 8 gives -4+14-8 = 2 and
							// becomes "Списание" 2.
							int removed = (t.getDescription().equals("Списание")?t.getCount():-t.getCount())+originalCount-pendingProduct.getCount();
							t.setDescription(removed<0?"Привоз":"Списание");
							t.setCount(Math.abs(removed));
						}
					}
				} else {
					selectedProduct.setForChange();
					StSys.addProduct(selectedProduct);
					if(StSys.getId()>=0) {
						// For a first change, 10 edited to 14 gives -4 and logs "Привоз" 4, 10 to
						// 7 logs "Списание" 3, and an unchanged count logs "Списание" 0.
						int removed = originalCount-selectedProduct.getCount(); 
						if(removed<0) {
							mainApp.getSystem().addTransaction(StSys.getName(), selectedProduct.getName(), "Привоз", Math.abs(removed));
						} else {
							mainApp.getSystem().addTransaction(StSys.getName(), selectedProduct.getName(), "Списание", Math.abs(removed));
						}
					}
				}
				
				int selectedIndex = productsTable.getSelectionModel().getSelectedIndex();
				ObservableList <Product> items = productsTable.getItems();
				// Resetting the items makes the table rebuild its rows so the values changed in
				// place appear; the old selection index and the details are then restored.
				productsTable.setItems(null);
				productsTable.layout();
				productsTable.setItems(items);
				productsTable.getSelectionModel().select(selectedIndex);
				showProductDetails(selectedProduct);
			}
			
		} else {
			Alert alert = new Alert(AlertType.WARNING);
			alert.initOwner(mainApp.getPrimaryStage());
			alert.setTitle("");
			alert.setHeaderText("Не выбран продукт");
			alert.setContentText("Пожалуйста, выберите продукт");
			alert.showAndWait();
		}
	}
	
	@FXML
	private void handleDeleteProduct() {
		int selectedIndex = productsTable.getSelectionModel().getSelectedIndex();
		if(selectedIndex>=0) {
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.initOwner(mainApp.getPrimaryStage());
			alert.setTitle("");
			if(StSys.getId()>=0) {
				alert.setHeaderText("");
				alert.setContentText("Продолжить?");
			} else {
				alert.setHeaderText("При удалении продукта из общего наименования, он удалится со всех складов!");
				alert.setContentText("Продолжить?");
			}
			alert.showAndWait();
			
			if(alert.getResult() == ButtonType.OK) {
				Product p = productsTable.getItems().get(selectedIndex);
				// The row is only flagged and staged; for non-negative ids a pending "Списание" of
				// its whole count is logged. The row leaves the visible page at once.
				p.setForDelete();
				StSys.addProduct(p);
				if(StSys.getId()>=0) {
					mainApp.getSystem().addTransaction(StSys.getName(), p.getName(), "Списание", p.getCount());
				}
				productsTable.getItems().remove(selectedIndex);
			}
		} else {
			Alert alert = new Alert(AlertType.WARNING);
			alert.initOwner(mainApp.getPrimaryStage());
			alert.setTitle("");
			alert.setHeaderText("Не выбран продукт");
			alert.setContentText("Выберите продукт для удаления.");
			alert.showAndWait();
			
		}
	}
	
	@FXML
	private void saveProductsChanges() {
		// Does nothing when nothing is staged; otherwise the confirmation lists each staged
		// product's name on its own line.
		if(StSys.getProducts().size()>0) {
			String changes ="";
			for(Product p:StSys.getProducts()) {
				changes+=p.getName()+"\n";
			}
			
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.initOwner(mainApp.getPrimaryStage());
			alert.setTitle("");
			alert.setHeaderText("Подтвердите изменения продуктов:");
			alert.setContentText(changes);
			alert.showAndWait();
			
			if(alert.getResult() == ButtonType.OK) {
				// Transactions are committed before the products, and only for non-negative ids,
				// since only those record transactions.
				if(StSys.getId()>=0){
					mainApp.getSystem().commitTransactions();
				}
				StSys.commitProducts();
			}
		}
	}
	
	@FXML
	private void handleBackButton() {
		if(StSys.getProducts().size()>0) {
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.initOwner(mainApp.getPrimaryStage());
			alert.setTitle("");
			alert.setHeaderText("Есть несохраненные изменения");
			alert.setContentText("Продолжить без сохранения?");
			alert.showAndWait();
			
			// Any result but OK, including closing the dialog, leads to the save prompt; OK drops
			// the staged products and pending transactions.
			if(alert.getResult() != ButtonType.OK) {
				saveProductsChanges();
			} else {
				StSys.clearProducts();
				mainApp.getSystem().clearTransactions();
			}
		}
		// Checked again after the prompts, so the view is left only when nothing is still staged;
		// cancelling the save keeps the user here.
		if(StSys.getProducts().size()<=0) {
			mainApp.showStoragesView();
		}
	}
	
	/**
	 * Clears the table and details; this must precede setListingElement, which uses mainApp for
	 * the title.
	 */
	public void setMainApp(Main mainApp) {
		this.mainApp = mainApp;
		productsTable.setItems(null);
		showProductDetails(null);
	}
	
	/**
	 * Appends " - " and the element name to the title, rebinds the third column for non-negative
	 * ids, then loads the first page through handleSearch.
	 */
	public <T extends ListingElement> void setListingElement(T StSys) {
		this.StSys = StSys;
		mainApp.getPrimaryStage().setTitle(mainApp.getPrimaryStage().getTitle()+" - "+StSys.getName());
		productsTable.setItems(null);
		if(StSys.getId()>=0) {
			intColumn.setText("Количество");
			intColumn.setCellValueFactory(new PropertyValueFactory<Product,String>("count"));
		} 
		handleSearch();
	}
	
	/**
	 * Keeps the page label in step; for example, period 30 shows "15-30".
	 */
	private void setPeriod(int period) {
		this.period = period;
		currentPeriodLabel.setText((period-pageSize)+"-"+period);
	}
}
