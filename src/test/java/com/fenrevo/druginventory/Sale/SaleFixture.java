/*
 * Resets the database and sets up the one store every sale test uses: its preferences, two
 * products and a stock row for each. Each test class calls store() in setUp before building any
 * screen. The constants name the products as the screens show them, and text() reads a TextView's
 * text under a root view.
 */
package com.fenrevo.druginventory.Sale;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.TestServer;

import org.robolectric.RuntimeEnvironment;


/** The store a sale is made in: its preferences, two products in the product file and their stock. */
public final class SaleFixture {
    public static final String PARACETAMOL = "Paracetamol Emzor 500mg";
    public static final String AMOXICILLIN = "Amoxicillin Fidson 250mg";

    private SaleFixture() {
    }

    /**
     * Stock is 50 of product 1 at 200 and 8 of product 2 at 500; the tests count down from these.
     */
    public static Context store() throws Exception {
        TestServer.freshDatabase();
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString("StoreId", "1").putString("StoreLocationId", "1")
                .putString("StoreLocationName", "Ikeja Branch").putString("StoreLocationAddress", "12 Market Road, Ikeja")
                .putString("PhoneNumber", "08030000001").putString("ContactName", "Ada Obi").commit();
        // No printer: the connect prompt stays away unless a test asks for it.
        ctx.getSharedPreferences("PrinterAddress", Context.MODE_PRIVATE).edit().putBoolean("Show_Prompt", true).commit();
        // Each product is one colon-separated record. The third field of the second is the barcode
        // QuickSaleTest scans.
        Utilities.addProduct(ctx, "1:" + PARACETAMOL + ":6151100011111:Emzor:paracetamol:500mg");
        Utilities.addProduct(ctx, "2:" + AMOXICILLIN + ":6151100022222:Fidson:amoxicillin:250mg");
        InventoryDataSource inventory = new InventoryDataSource(ctx);
        // The first two arguments are the id that getInventoryByServerId looks up and the quantity
        // in stock.
        inventory.createInventory(1, 50, 1, 1, "200", "150", null, "10", 1, 1, 1, 1, "2030-06-30", "PCM-01", PARACETAMOL);
        inventory.createInventory(2, 8, 1, 1, "500", "350", null, "5", 2, 2, 1, 1, "2030-01-31", "AMX-07", AMOXICILLIN);
        return ctx;
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
