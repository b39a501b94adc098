/*
 * Exercises SyncService end to end, against the stub server or, in one test, a bare local
 * HttpServer. The service uploads sales, sale items and inventory rows stored with offline flags,
 * then downloads locations, sales and inventory to reload the local store. It writes Sync_date to
 * preferences when it finishes, and the tests wait on that key or on a status message. They check
 * that uploads reach the server tables, that work written while a sync runs survives it, that a
 * download the app cannot read leaves local rows untouched, and that MasterActivity shows the
 * bound service's progress and logs connectivity changes.
 */
package com.fenrevo.druginventory.Services;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.DataSource.LocationDataSource;
import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.MasterActivity;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Sale.CheckoutTest;
import com.fenrevo.druginventory.Sale.SaleFixture;
import com.fenrevo.druginventory.Sale.SalesInvoice;
import com.fenrevo.druginventory.TestServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Date;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 12: the sync uploads what was made offline, then reloads the store's data. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private StubServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // The service reads the store, location and contact values from these preferences, so they
        // are committed before any sync starts.
        prefs.edit().putString("StoreId", "1").putString("StoreLocationId", "1")
                .putString("StoreLocationName", "Ikeja Branch").putString("ContactName", "Ada Obi").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A sale and stock made offline reach the server, and the reload brings them back with an online sale. */
    @Test
    public void syncUploadsOfflineWorkThenReloads() throws Exception {
        Sale sale = new Sale();
        sale.setInvoiceNo("IKE-OFFLINE-7");
        sale.setTotalAmount("500.0");
        sale.setTotalQuantity(2);
        sale.setSoldby("Ada Obi");
        // A created_online of 0 marks the sale for upload. After the reload the same invoice must
        // come back with 1.
        sale.setCreated_online(0);
        // The date uses the same day/month/year 12-hour pattern with AM or PM as the other stored
        // sales.
        sale.setDateCreated(new SimpleDateFormat("dd/MM/yyyy KK:mm a").format(new Date()));
        long saleId = new SaleDataSource(app).createSale(sale);
        SaleItem item = new SaleItem();
        item.setSaleId(saleId);
        item.setQuantity("2");
        item.setTax("0");
        item.setDiscount("0");
        // Ties the item to the batch the stub knows as InventoryId 1.
        item.setServerInventoryId("1");
        new SaleItemDataSource(app).createSaleItem(item);
        InventoryDataSource inventory = new InventoryDataSource(app);
        // a batch added offline (created 0) and the seed's batch 1 changed offline (updated 0)
        inventory.createInventory(3, 12, 1, 1, "150", "100", "", "5", 1, 0, 0, 1, "2027-05-01", "VC-9", "Vitamin C Swiss 100mg");
        inventory.createInventory(1, 33, 1, 1, "275", "180", "", "10", 1, 1, 1, 0, "2027-01-01", "P-1", "Paracetamol Emzor 500mg");
        // and a sale posted online, whose whole-number total the server sends back
        Utilities.addProduct(app, "1:" + SaleFixture.PARACETAMOL + ":6151100011111:Emzor:paracetamol:500mg");
        // A printer prompt flag is set before the checkout runs. The checkout then posts one unit
        // as an online sale.
        app.getSharedPreferences("PrinterAddress", Context.MODE_PRIVATE).edit().putBoolean("Show_Prompt", true).commit();
        CheckoutTest.finished(CheckoutTest.checkout("Para", "1"));

        // startCommand(0, 1) calls onStartCommand with no intent, and the sync runs off the main
        // thread.
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // Sync_date being written is the only signal the test uses that the whole run, uploads and
        // reload, has finished.
        TestServer.await(() -> prefs.getString("Sync_date", null) != null);

        JsonObject posted = server.find("sales", "InvoiceNo", "IKE-OFFLINE-7");
        assertNotNull(posted);
        JsonObject added = null;
        // The new batch's server id is not known in advance, so the test scans for its ProductId
        // and location pair.
        for (JsonElement row : server.table("inventory")) {
            JsonObject r = row.getAsJsonObject();
            if (r.get("ProductId").getAsInt() == 3 && r.get("StoreLocationId").getAsInt() == 1) added = r;
        }
        assertNotNull("the batch added offline reaches the server", added);
        assertEquals(12, added.get("Quantity").getAsInt());
        // The offline edit of the existing batch reached the server: its selling price is now 275.
        assertEquals("275", server.find("inventory", "InventoryId", "1").get("SellingPrice").getAsString());

        boolean reloaded = false;
        Sale online = null;
        for (Sale s : new SaleDataSource(app).getAllSale()) {
            // The uploaded sale must return from the reload flagged online. IKE000002 is the sale
            // posted by the checkout.
            reloaded |= "IKE-OFFLINE-7".equals(s.getInvoiceNo()) && s.getCreated_online() == 1;
            if ("IKE000002".equals(s.getInvoiceNo())) online = s;
        }
        assertTrue("the uploaded sale comes back with the reload", reloaded);
        Intent open = new Intent(app, SalesInvoice.class).putExtra("salesid", online.saleId).putExtra("totalamount", online.totalAmount);
        SalesInvoice invoice = Robolectric.buildActivity(SalesInvoice.class, open).setup().get();
        // The server sends that sale's total as a whole number, and the invoice must still show it
        // with two decimals and the naira sign, as ₦275.00.
        assertEquals("₦275.00", ((TextView) invoice.findViewById(R.id.txtTotalAmount)).getText().toString());
        // After the reload, the local batch looked up by the server's InventoryId holds the
        // quantity uploaded from offline.
        assertEquals(12, inventory.getInventoryByServerId(added.get("InventoryId").getAsInt()).getQuantity());
        // Nothing is left flagged as created offline once the upload and reload are done.
        assertTrue(inventory.getItemsCreatedOffline(0).isEmpty());
    }

    /** A sale, a new batch and a stock change made offline while the sync runs are kept for the next sync. */
    @Test
    public void offlineWorkMadeDuringTheSyncIsKept() throws Exception {
        InventoryDataSource inventory = new InventoryDataSource(app);
        inventory.createInventory(1, 50, 1, 1, "200", "150", "", "10", 1, 1, 1, 1, "30-Jun-30", "PCM-01", "Paracetamol Emzor 500mg");
        // The sync is started first, and the offline writes below happen while it runs on another
        // thread. The reload must not wipe rows written after the uploads were gathered.
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        Sale sale = new Sale();
        sale.setInvoiceNo("IKE-OFFLINE-8");
        sale.setCreated_online(0);
        long saleId = new SaleDataSource(app).createSale(sale);
        SaleItem item = new SaleItem();
        item.setSaleId(saleId);
        new SaleItemDataSource(app).createSaleItem(item);
        inventory.createInventory(3, 12, 1, 1, "150", "100", "", "5", 1, 0, 0, 1, "2027-05-01", "VC-9", "Vitamin C Swiss 100mg");
        inventory.updateInventory(1, 44, "200", "150", "10", 1, 0, "30-Jun-30");
        TestServer.await(() -> prefs.getString("Sync_date", null) != null);

        assertEquals("IKE-OFFLINE-8", new SaleDataSource(app).getOfflineCreatedSales(0).get(0).getInvoiceNo());
        assertEquals(1, new SaleItemDataSource(app).getSaleItemsById((int) saleId).size());
        assertEquals(12, inventory.getItemsCreatedOffline(0).get(0).getQuantity());
        // The offline quantity change to 44 survives the reload instead of being overwritten by
        // the server's value.
        assertEquals(44, inventory.getInventoryByServerId(1).getQuantity());
        // The total is pinned at three, so a reload that dropped or duplicated the kept batch
        // fails here.
        assertEquals(3, inventory.getAllInventory().size());
    }

    /** A stock file with a line the import can't read (no packing type) leaves the local stock as it was. */
    @Test
    public void anUnreadableStockFileKeepsTheLocalStock() throws Exception {
        InventoryDataSource inventory = new InventoryDataSource(app);
        inventory.createInventory(1, 45, 1, 1, "200", "150", "", "10", 1, 1, 1, 1, "30-Jun-30", "PCM-01", "Paracetamol Emzor 500mg");
        // Removing PackingType from the stub's InventoryId 2 row makes one line of the stock file
        // unreadable.
        server.find("inventory", "InventoryId", "2").remove("PackingType");
        List<String> status = new ArrayList<>();
        SyncService sync = Robolectric.buildService(SyncService.class).create().get();
        // setCallbacks takes a string sink, so status::add records every progress message the
        // service emits.
        sync.setCallbacks(status::add);
        sync.onStartCommand(new Intent(app, SyncService.class), 0, 1);
        // The import applies all or nothing: after "Updating Failed 2" the local stock is still
        // one row at quantity 45.
        TestServer.await(() -> status.contains("Updating Failed 2"));
        assertEquals(1, inventory.getAllInventory().size());
        assertEquals(45, inventory.getInventoryByServerId(1).getQuantity());
    }

    /** The API answers the locations, then the sales, with an error object: the sync says so and keeps the local rows. */
    @Test
    public void aDownloadThatIsNotAListKeepsTheLocalRows() throws Exception {
        // A one-element array, so the handler lambda, which needs an effectively final variable,
        // sees the endpoint name changed later.
        String[] failing = {"GetStoreLocationsByStoreId"};
        HttpServer api = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        api.createContext("/", x -> {
            // Paths ending in the failing name get an error object and all others get an empty
            // JSON array. Both answer with status 200, so only the body's shape differs.
            byte[] body = (x.getRequestURI().getPath().endsWith(failing[0]) ? "{\"Message\":\"An error has occurred.\"}" : "[]").getBytes();
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        api.start();
        // Points the app at this server on its ephemeral loopback port by overwriting the static
        // Constant.API_URL.
        Constant.API_URL = "http://127.0.0.1:" + api.getAddress().getPort() + "/api/";
        new LocationDataSource(app).createLocation("Ikeja Branch", "12 Market Road, Ikeja", "1");
        Sale sale = new Sale();
        sale.setInvoiceNo("IKE000001");
        sale.setCreated_online(1);
        new SaleDataSource(app).createSale(sale);

        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        // The failed location download shows this toast and the single stored location remains.
        TestServer.await(() -> "Location Update failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, new LocationDataSource(app).getAllLocation().size());
        // The second run moves the failure to the sales download, with the same expectation that
        // local rows are kept.
        failing[0] = "GetSalesByStoreIdLocationId";
        Robolectric.buildService(SyncService.class).create().startCommand(0, 1);
        TestServer.await(() -> "Sales Update failed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("IKE000001", new SaleDataSource(app).getAllSale().get(0).getInvoiceNo());
        api.stop(0);
    }

    /** The home screen shows the running sync's progress and hears the network go away and come back. */
    @Test
    public void homeScreenShowsTheSyncAndHearsTheNetwork() throws Exception {
        // Seeds the account type and a previous Sync_date before the home screen is built.
        prefs.edit().putString("AccountType", "1").putString("Sync_date", "01/01/2026 09:00 AM").commit();
        MasterActivity home = Robolectric.buildActivity(MasterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = home.findViewById(R.id.sync_status);

        // the job starts the service the home screen is bound to
        SyncService service = ReflectionHelpers.getField(home, "syncService");
        // The service instance is read from MasterActivity's private field by reflection, so
        // onStartCommand drives the same object the screen is bound to.
        service.onStartCommand(new Intent(app, SyncService.class), 0, 1);
        // "Updating Data" is already shown when onStartCommand returns, and "Update Complete"
        // arrives later from the background run.
        assertEquals("Updating Data", status.getText().toString());
        TestServer.await(() -> "Update Complete".equals(status.getText().toString()));

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // Clearing and then restoring the active network, each followed by a broadcast and an
        // idle, makes the receiver run once per change and log under "Network Activity".
        shadowOf(cm).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(cm).setActiveNetworkInfo(online);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> heard = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Network Activity")) {
            heard.add(item.msg);
        }
        // Both messages must be logged in this exact order and with this exact wording.
        assertEquals(Arrays.asList("No network Broadcast", "THis is network Broadcast"), heard);
    }
}
