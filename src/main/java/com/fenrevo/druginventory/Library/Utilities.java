package com.fenrevo.druginventory.Library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Spinner;

import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shared helpers: screen starts, the network check, spinner positions, the product file, inventory
 * lookups, packet types and invoice numbers.
 *
 * The product file is <external storage>/SIMI/Product/product.txt, one product a line:
 * id:name:sku:manufacturer:activeIngredient:weight.
 */
public class Utilities {

    /**
     * Opens the screen with the forward slide; the caller stays open.
     */
    public static void StartActivity(Activity activity, Class<?> screen) {
        activity.startActivity(new Intent(activity, screen));
        activity.overridePendingTransition(R.anim.right_to_left, R.anim.right);
    }

    /**
     * Opens the screen with the back slide; the caller stays open.
     */
    public static void StartActivityLeft(Activity activity, Class<?> screen) {
        activity.startActivity(new Intent(activity, screen));
        activity.overridePendingTransition(R.anim.back_in, R.anim.back_out);
    }

    public static boolean isDeviceOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The position of the item shown as this text, or 0 when none is.
     */
    public static int getSpinnerIndex(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (String.valueOf(spinner.getItemAtPosition(i)).equals(value)) {
                return i;
            }
        }
        return 0;
    }

    private static File productFile() {
        return new File(Environment.getExternalStorageDirectory(), "/SIMI/Product/product.txt");
    }

    /**
     * The file's non-empty lines; none when there is no file.
     */
    private static List<String> readProductLines() {
        List<String> lines = new ArrayList<>();
        File file = productFile();
        if (!file.exists()) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.equals("")) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return lines;
    }

    private static boolean writeProductLines(List<String> lines) {
        File file = productFile();
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static Product toProduct(String line) {
        String[] f = line.split(":", -1);
        Product product = new Product();
        try {
            product.productId = Integer.parseInt(f[0].trim());
        } catch (NumberFormatException e) {
            product.productId = 0;
        }
        product.name = f.length > 1 ? f[1] : null;
        product.sku = f.length > 2 ? f[2] : null;
        product.manufacturer = f.length > 3 ? f[3] : null;
        product.activeIng = f.length > 4 ? f[4] : null;
        product.weight = f.length > 5 ? f[5] : null;
        return product;
    }

    /**
     * The first product whose field at this index equals the value, or a Product with null
     * fields when none does.
     */
    private static Product findProduct(int field, String value) {
        for (String line : readProductLines()) {
            String[] f = line.split(":", -1);
            if (f.length > field && f[field].equals(value)) {
                return toProduct(line);
            }
        }
        return new Product();
    }

    public static List<Product> getProduct(Context context) {
        List<Product> products = new ArrayList<>();
        for (String line : readProductLines()) {
            products.add(toProduct(line));
        }
        return products;
    }

    /**
     * By barcode (sku). A product without a barcode matches no scan.
     */
    public static Product getProduct(Context context, String barcode) {
        if (barcode == null || barcode.isEmpty()) {
            return new Product();
        }
        return findProduct(2, barcode);
    }

    public static Product getProductById(Context context, String productId) {
        return findProduct(0, productId);
    }

    public static Product getProductByName(Context context, String name) {
        return findProduct(1, name);
    }

    /**
     * Appends one product line.
     */
    public static boolean addProduct(Context context, String productLine) {
        List<String> lines = readProductLines();
        lines.add(productLine);
        return writeProductLines(lines);
    }

    /**
     * Replaces the line of the product with this id; false when there is none.
     */
    public static boolean EditProduct(Context context, String productId, String productLine) {
        List<String> lines = readProductLines();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).split(":", -1)[0].equals(productId)) {
                lines.set(i, productLine);
                return writeProductLines(lines);
            }
        }
        return false;
    }

    /**
     * Removes the line of the product with this id; false when there is none.
     */
    public static boolean DeleteProduct(Context context, String productId) {
        List<String> lines = readProductLines();
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).split(":", -1)[0].equals(productId)) {
                lines.remove(i);
                return writeProductLines(lines);
            }
        }
        return false;
    }

    /**
     * The stock of the product with this barcode, or null when the barcode or the stock is unknown.
     */
    public static Inventory getInventory(Context context, String barcode) {
        Product product = getProduct(context, barcode);
        if (product.name == null) {
            return null;
        }
        return getInventoryByProductID(context, String.valueOf(product.productId));
    }

    /**
     * The first stored batch of this product, or null when none is stored.
     */
    public static Inventory getInventoryByProductID(Context context, String productId) {
        for (Inventory inventory : new InventoryDataSource(context).getAllInventory()) {
            if (String.valueOf(inventory.productId).equals(productId)) {
                return inventory;
            }
        }
        return null;
    }

    /**
     * The first stored batch with this product name, or null when none is stored.
     */
    public static Inventory getInventoryByProductName(Context context, String name) {
        for (Inventory inventory : new InventoryDataSource(context).getAllInventory()) {
            if (name != null && name.equals(inventory.name)) {
                return inventory;
            }
        }
        return null;
    }

    /**
     * 1 Packet, 2 Carton, 3 Satchet; any other id is a plain Unit.
     */
    public static String getPacketType(int packetType) {
        switch (packetType) {
            case 1:
                return "Packet";
            case 2:
                return "Carton";
            case 3:
                return "Satchet";
            default:
                return "Unit";
        }
    }

    /**
     * The reverse of getPacketType: the id, as text, of a packet type's name; "0" for any other.
     */
    public static String getPacketTypeById(String packetTypeName) {
        for (int id = 1; id <= 3; id++) {
            if (getPacketType(id).equals(packetTypeName)) {
                return String.valueOf(id);
            }
        }
        return "0";
    }

    /**
     * The location's first three letters in capitals, then the local sale id in six digits, e.g.
     * "IKE000012" for sale 12 at "Ikeja".
     */
    public static String GenerateInvoice(long saleId, String storeLocationName) {
        String prefix = storeLocationName == null ? "" : storeLocationName.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
        if (prefix.length() > 3) {
            prefix = prefix.substring(0, 3);
        }
        return prefix + String.format(Locale.US, "%06d", saleId);
    }

    /** The SHA-256 of a password in lower-case hex: the form the "Passwords" preference keeps. */
    public static String hashPassword(String password) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"))) {
                hex.append(String.format(Locale.US, "%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
