/*
 * Runs a JavaFX desktop app over a ManagementSystem stored in the file system.db. When that file
 * is missing or empty, it is first filled from the bundled /db/empty.db resource. start opens the
 * database, loads RootLayout.fxml into the primary stage and puts the storages view in its centre.
 * The show* methods later swap that centre or open modal dialogs, each loading its FXML and
 * handing its controller this object or the data it edits. Static helpers convert product images
 * between files, a bracketed byte-list string and JavaFX images.
 */
package com.bridalix.app;

import com.bridalix.app.controller.ProductEditDialogController;
import com.bridalix.app.controller.ProductsViewController;
import com.bridalix.app.controller.SelectSharedProductDialogController;
import com.bridalix.app.controller.StorageEditDialogController;
import com.bridalix.app.controller.StoragesViewController;
import org.imgscalr.Scalr;
import com.bridalix.managementsystem.ListingElement;
import com.bridalix.managementsystem.ManagementSystem;
import com.bridalix.managementsystem.Product;
import com.bridalix.managementsystem.Storage;
import com.bridalix.managementsystem.Transaction;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

public class Main extends Application {
	
	private Stage primaryStage;
	private BorderPane rootLayout;
	
	/**
	 * Opened once in start and handed to the controllers through getSystem.
	 */
	ManagementSystem mSystem;
	
	private String titleTemplate = "Storage Management System";
	private String iconName = "icon.png";

	@Override
	public void start(Stage primaryStage) {
		this.primaryStage = primaryStage;
		this.primaryStage.setTitle(titleTemplate);
		this.primaryStage.getIcons().add(readResourceImage(iconName));
		
		try {
			File systemDB = new File("system.db");
			// A zero-length system.db counts as missing, so it is overwritten with the template
			// instead of being opened.
			if(!systemDB.exists()||systemDB.length() == 0) {
				
				System.out.println("Database isn't exists. Creating empty.");
	            InputStream input = null;
	            FileOutputStream output = null;

	            try {
	                input = this.getClass().getResourceAsStream("/db/empty.db");
	                output = new FileOutputStream("system.db",false);

	                int read = 0;
	                byte[] bytes = new byte[1024];

	                // Copies the template 1024 bytes at a time; read returns -1 at end of stream,
	                // and only the bytes actually read are written.
	                while ((read = input.read(bytes)) != -1) {
	                    output.write(bytes, 0, read);
	                }
	                System.out.println("Empty database created!");
	            } catch (IOException e) {
	                e.printStackTrace();
	            } finally {
	                if (input != null) {
	                    try {
	                        input.close();
	                    } catch (IOException e) {
	                       e.printStackTrace();
	                    }
	                }
	                if (output != null) {
	                    try {
	                        output.close();
	                    } catch (IOException e) {
	                        e.printStackTrace();
	                    }
	                }
	            }
			}
			mSystem = new ManagementSystem("system.db");
		} catch (Exception e) {
			e.printStackTrace();
		}
		mSystem.setName("Общий список продукции");
		
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("view/RootLayout.fxml"));
			rootLayout = loader.load();
			Scene scene = new Scene(rootLayout);
			primaryStage.setScene(scene);
			primaryStage.show();
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Must come after rootLayout is loaded, because showStoragesView places its page into
		// rootLayout's centre.
		showStoragesView();
	}
	
	public Stage getPrimaryStage() {
		return primaryStage;
	}
	
	/**
	 * Opens the dialog as window-modal over the primary stage and lets its controller edit storage
	 * in place. showAndWait blocks until the window closes; then it returns whether OK was
	 * pressed, or false if the FXML cannot be loaded.
	 */
	public boolean showStorageEditDialog(Storage storage) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("view/StorageEditDialog.fxml"));
			AnchorPane page = loader.load();
			
			Stage dialogStage = new Stage();
			dialogStage.setTitle("Склад");
			dialogStage.initModality(Modality.WINDOW_MODAL);
			dialogStage.initOwner(primaryStage);
			dialogStage.getIcons().add(readResourceImage(iconName));
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);
			
			StorageEditDialogController controller = loader.getController();
			controller.setDialogStage(dialogStage);
			controller.setStorage(storage);
			
			dialogStage.showAndWait();
			return controller.isOkClicked();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Same flow as showStorageEditDialog, but the controller also gets this object. The product is
	 * edited in place, and ProductsViewController reads the new values from that same object
	 * afterwards.
	 */
	public boolean showProductEditDialog(Product product) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("view/ProductEditDialog.fxml"));
			AnchorPane page = loader.load();
			
			Stage dialogStage = new Stage();
			dialogStage.setTitle("Продукт");
			dialogStage.initModality(Modality.WINDOW_MODAL);
			dialogStage.initOwner(primaryStage);
			dialogStage.getIcons().add(readResourceImage(iconName));
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);
			
			ProductEditDialogController controller = loader.getController();
			controller.setDialogStage(dialogStage);
			controller.setMainApp(this);
			controller.setProduct(product);
			
			dialogStage.showAndWait();
			return controller.isOkClicked();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Blocks until the modal window closes, then returns whatever the controller's getProduct
	 * holds, or null when the FXML cannot be loaded.
	 */
	public Product showSelectSharedProductDialog(ListingElement StSys) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("view/SelectSharedProductDialog.fxml"));
			AnchorPane page = loader.load();
			
			Stage dialogStage = new Stage();
			dialogStage.setTitle("Продукт");
			dialogStage.initModality(Modality.WINDOW_MODAL);
			dialogStage.initOwner(primaryStage);
			dialogStage.getIcons().add(readResourceImage(iconName));
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);
			
			SelectSharedProductDialogController controller = loader.getController();
			controller.setDialogStage(dialogStage);
			controller.setStSys(StSys);

			dialogStage.showAndWait();
			return controller.getProduct();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public void showStoragesView() {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("view/StoragesView.fxml"));
			AnchorPane overviewPage = loader.load();
			rootLayout.setCenter(overviewPage);
			StoragesViewController controller = loader.getController();
			controller.setMainApp(this);
			primaryStage.setTitle(titleTemplate+" - Главная");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * setMainApp must run before setListingElement, because the latter reads the primary stage
	 * through mainApp. It appends " - " and the element's name to the title set just above.
	 */
	public <T extends ListingElement> void showProductsView(T StSys) {
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("view/ProductsView.fxml"));
			AnchorPane overviewPage = loader.load();
			rootLayout.setCenter(overviewPage);
			ProductsViewController controller = loader.getController();
			controller.setMainApp(this);
			primaryStage.setTitle(titleTemplate+" - Продукция");
			controller.setListingElement(StSys);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		launch(args);
	}
	
	/**
	 * Each call copies the current result into a new observable list, so the list does not follow
	 * later database changes.
	 */
	public ObservableList<Storage> loadStoragesData() {
		return FXCollections.observableArrayList(mSystem.loadStorages());
	}
	
	public ObservableList<Transaction> loadLastTransactionsData(int count) {
		return FXCollections.observableArrayList(mSystem.loadLastTransactions(count));
	}
	
	public ManagementSystem getSystem() {
		return mSystem;
	}
	
	/**
	 * Re-encodes the scaled image as PNG and stores the bytes as Arrays.toString text, for example
	 * "[1, -2, 3]". Returns null if the file cannot be read as an image or encoding fails.
	 * bytesToImage reverses this format.
	 */
	public static String readImageToBytesString(String imagePath, int maxSize) {
		try {
			BufferedImage scaledImage = readImage(imagePath,maxSize);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(scaledImage,"png", baos);
			return Arrays.toString(baos.toByteArray());
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Scalr.resize with one size keeps the proportions and fits the larger side to maxSize, so a
	 * 1000x500 image with maxSize 200 becomes 200x100. Returns null on an IOException.
	 */
	public static BufferedImage readImage(String imagePath, int maxSize) {
		File fnew = new File(imagePath);
		try {
			BufferedImage bf = ImageIO.read(fnew);
			return Scalr.resize(bf,maxSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public static WritableImage bytesToImage(String imageBytesString) {
		// Drops the first and last characters, the brackets written by Arrays.toString, and splits
		// on commas. For example "[1, -2, 3]" gives "1", " -2", " 3", which are trimmed and parsed
		// as the signed bytes 1, -2, 3. A malformed entry, or "[]" whose single piece is "", makes
		// parseByte throw NumberFormatException, which is not caught here.
		String[] byteValues = imageBytesString.substring(1, imageBytesString.length() - 1).split(",");
		byte[] bytes = new byte[byteValues.length];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = Byte.parseByte(byteValues[i].trim());
		}
		
		BufferedImage img;
		try {
			// ImageIO.read returns null for bytes no reader recognises, so both that case and an
			// IOException give a null result.
			img = ImageIO.read(new ByteArrayInputStream(bytes));
		} catch (IOException e) {
			e.printStackTrace();
			img = null;
		}
		
		if(img != null) {
			WritableImage wr = new WritableImage(img.getWidth(), img.getHeight());
			PixelWriter pw = wr.getPixelWriter();
			// getRGB yields a packed ARGB int in the default sRGB model, which setArgb takes
			// unchanged.
			for (int x = 0; x < img.getWidth(); x++) {
			    for (int y = 0; y < img.getHeight(); y++) {
			        pw.setArgb(x, y, img.getRGB(x, y));
			    }
			}
			return wr;
		} else {
			return null;
		}
	}
	
	/**
	 * Resolves name under /images/ on the classpath; if the resource is absent, getResource
	 * returns null and toExternalForm throws.
	 */
	public static Image readResourceImage(String name) {
		return new Image(Main.class.getResource("/images/"+name).toExternalForm());
	}
}
