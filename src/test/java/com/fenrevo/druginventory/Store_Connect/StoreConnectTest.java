/*
 * Runs both ends of Store Connect in one Robolectric process, the group-owner service and a staff
 * client, joined over the loopback address and backed by a stub HTTP server. Both ends share one
 * Application, so they also share one database and one set of preferences, which is why a test can
 * read the owner's stored sales or logs straight after acting on the staff end. setUp clears the
 * WroupService and WroupClient singletons, picks a free port and seeds the store preferences, and
 * tearDown disconnects both ends. A test calls startOwner, then joinStaff, and only then drives a
 * screen (QuickSale, EditInventory, AddInventory or MasterActivity). It then polls with
 * TestServer.await until the owner's data, the notification or the staff results show the effect.
 */
package com.fenrevo.druginventory.Store_Connect;

import android.app.Application;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.Inventory.AddInventory;
import com.fenrevo.druginventory.Inventory.EditInventory;
import com.fenrevo.druginventory.Inventory.InventoryStockTest;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.MasterActivity;
import com.fenrevo.druginventory.Sale.QuickSale;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.fenrevo.druginventory.Sale.SaleFixture;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.Store_Connect.common.WroupDevice;
import com.fenrevo.druginventory.Store_Connect.common.WroupServiceDevice;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ServiceConnectedListener;
import com.fenrevo.druginventory.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 13: two ends of Store Connect in one run, talking over loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StoreConnectTest.Radio.class)
public class StoreConnectTest {

    /** The Wi-Fi Direct radio: Robolectric's shadow, with peer discovery accepted (the peers arrive by broadcast). */
    @Implements(WifiP2pManager.class)
    public static class Radio extends ShadowWifiP2pManager {
        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // No discovery runs: the listener is only told that the request was accepted.
            listener.onSuccess();
        }
    }

    /**
     * Stub HTTP server, started fresh in setUp and stopped in tearDown.
     */
    private StubServer server;
    private Application app;
    /**
     * Store Connect preferences whose "Connected" and "Admin" flags set a device's role; tests
     * write them to pick a role and read them to check the outcome.
     */
    private SharedPreferences connect;
    /**
     * Strings the staff MyService sends back through its ResultReceiver under "result". They are
     * added on the main looper, so they appear only while the looper is idled, as TestServer.await
     * does.
     */
    private final List<String> staffResults = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Drops the database helper singleton, starts the stub and points the API URLs and the
        // HTTP proxy at it.
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Both ends keep a static instance; clearing them gives each test new objects, so
        // connections and clients from an earlier test do not carry over.
        ReflectionHelpers.setStaticField(WroupService.class, "instance", null);
        ReflectionHelpers.setStaticField(WroupClient.class, "instance", null);
        // A ServerSocket on port 0 gets a free port from the OS. try-with-resources closes it
        // before the owner listens on that port.
        try (ServerSocket free = new ServerSocket(0)) {
            WroupService.SERVER_PORT = free.getLocalPort();
        }
        // commit writes synchronously, so the store and contact values are in place before any
        // screen or service reads them.
        app.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString("StoreId", "1").putString("StoreLocationId", "1").putString("AccountType", "1")
                .putString("StoreLocationName", "Ikeja Branch").putString("ContactName", "Ada Obi").commit();
        connect = app.getSharedPreferences(Constant.PREFERENCE_CONNECT, Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        // The client is disconnected before the service, then the stub is stopped.
        WroupClient.getInstance(app).disconnect();
        WroupService.getInstance(app).disconnect();
        server.stop();
    }

    /** Runs MyService with an intent as Android does for startService. */
    private void runMyService(Intent intent) {
        // Robolectric does not run services on its own: this creates the service with the intent
        // and calls onStartCommand with flags 0 and startId 1. Idling the looper then runs the
        // work it posted.
        Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The group owner's end, as the dashboard starts it. */
    private void startOwner() throws Exception {
        // The registration outcome is ignored; the tests check the effects through connected
        // clients instead.
        WroupService.getInstance(app).registerService(new com.fenrevo.druginventory.Store_Connect.common.listeners.ServiceRegisteredListener() {
            @Override
            public void onSuccessServiceRegistered() {
            }

            @Override
            public void onErrorServiceRegistered(com.fenrevo.druginventory.Store_Connect.common.WiFiP2PError e) {
            }
        });
        // EXTRA_IS_GROUP_OWNER true gives this MyService the owner role.
        runMyService(new Intent(app, MyService.class).putExtra(MyService.EXTRA_IS_GROUP_OWNER, true));
    }

    /** A staff device's end: MyService as a client, joined to the owner's group over loopback. */
    private void joinStaff() throws Exception {
        // Role false makes this the client end. The ResultReceiver under "RESULT_RECEIVER" posts
        // to the main looper, so its results land only while that looper runs.
        runMyService(new Intent(app, MyService.class).putExtra(MyService.EXTRA_IS_GROUP_OWNER, false)
                .putExtra("RESULT_RECEIVER", new ResultReceiver(new Handler(Looper.getMainLooper())) {
                    @Override
                    protected void onReceiveResult(int resultCode, Bundle resultData) {
                        // The result is read back as a Serializable and cast to String.
                        staffResults.add((String) resultData.getSerializable("result"));
                    }
                }));
        // A peer built by hand to pass to connectToService; no real radio lists it.
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceName = "Admin phone";
        owner.deviceAddress = "02:00:00:00:00:01";
        // A one-element array, because the anonymous listener cannot assign a captured local
        // variable.
        final boolean[] connected = {false};
        WroupClient.getInstance(app).connectToService(new WroupServiceDevice(owner), new ServiceConnectedListener() {
            @Override
            public void onServiceConnected(WroupDevice device) {
                connected[0] = true;
            }
        });
        // the radio reports the group formed, with the owner at the loopback address
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // The broadcast is delivered when the main looper next idles, which happens inside await
        // below.
        app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
        // Waits, for up to ten seconds, until the client's listener has fired and the owner counts
        // exactly one client.
        TestServer.await(() -> connected[0] && WroupService.getInstance(app).getClientsConnected().size() == 1);
    }

    /** The admin starts Store Connect from the home screen, sees the staff device join, and stops it. */
    @Test
    public void dashboardStartsAndStopsStoreConnect() throws Exception {
        // Stores the current time as Sync_date (day/month/year, KK being the 0-11 hour with AM/PM)
        // before MasterActivity is set up.
        app.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString("Sync_date", new SimpleDateFormat("dd/MM/yyyy KK:mm a").format(new Date())).commit();
        MasterActivity home = Robolectric.buildActivity(MasterActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TextView control = home.findViewById(R.id.txtStoreConnect);
        assertEquals("Store Connect", control.getText().toString());

        // Starting from the dashboard marks this device as connected and as admin, which the next
        // assertion checks.
        control.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connect.getBoolean("Connected", false) && connect.getBoolean("Admin", false));
        Intent started;
        // Other services may be started before MyService, so the recorded start intents are
        // drained until the MyService one turns up.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!MyService.class.getName().equals(started.getComponent().getClassName()));
        assertTrue(started.getBooleanExtra(MyService.EXTRA_IS_GROUP_OWNER, false));
        // The recorded intent is run by hand, since Robolectric only records started services.
        runMyService(started);
        // Here the dashboard click and the intent it started take the place of startOwner.
        joinStaff();
        // The label counts connected devices: one staff end gives "Store Connect: 1 device(s)".
        TestServer.await(() -> control.getText().toString().equals("Store Connect: 1 device(s)"));

        // The assertions follow without idling, so stopping must take effect within the click
        // itself: label reset, flag cleared, no clients left.
        control.performClick();
        assertEquals("Store Connect", control.getText().toString());
        assertFalse(connect.getBoolean("Connected", true));
        assertTrue(WroupService.getInstance(app).getClientsConnected().isEmpty());
    }

    /** Android restarts the killed service with no intent: it starts without a role instead of crashing. */
    @Test
    public void restartWithoutAnIntentDoesNotCrash() {
        // The service is created without an intent.
        MyService service = Robolectric.buildService(MyService.class).create().get();
        // The null intent with START_FLAG_RETRY matches a system restart; the test passes if no
        // exception is thrown.
        service.onStartCommand(null, Service.START_FLAG_RETRY, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sells on the staff end through QuickSale: the products by name, one of each, then checkout. */
    private QuickSale sell(String... products) throws Exception {
        // Fills the store's products and stock from SaleFixture before the screen opens.
        SaleFixture.store();
        // Staff role: connected, not admin.
        connect.edit().putBoolean("Connected", true).putBoolean("Admin", false).commit();
        QuickSale screen = Robolectric.buildActivity(QuickSale.class).setup().get();
        for (String product : products) {
            AutoCompleteTextView edtProduct = screen.findViewById(R.id.edtProduct);
            edtProduct.setText(product);
            // Suggestions are filtered asynchronously, so the test waits until the typed name
            // matches exactly one product.
            TestServer.await(() -> edtProduct.getAdapter().getCount() == 1);
            edtProduct.showDropDown();
            shadowOf(Looper.getMainLooper()).idle();
            // Selects the only suggestion, and performCompletion applies it as a tap would, adding
            // one unit of that product.
            edtProduct.setListSelection(0);
            edtProduct.performCompletion();
            shadowOf(Looper.getMainLooper()).idle();
        }
        screen.findViewById(R.id.btnFulfil).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Fulfil opens a dialog, and checkout is pressed inside the latest one.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCheckout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** A staff device's sale reaches the owner, which keeps it with its items for the upload and notifies it. */
    @Test
    public void staffSaleIsStoredOnTheOwner() throws Exception {
        startOwner();
        joinStaff();
        sell("Para");

        // A non-empty offline-created list means the owner has stored the sale it received.
        TestServer.await(() -> !new SaleDataSource(app).getOfflineCreatedSales(0).isEmpty());
        assertEquals("Sale Successful", ShadowToast.getTextOfLatestToast());
        Sale kept = new SaleDataSource(app).getOfflineCreatedSales(0).get(0);
        SaleItem item = new SaleItemDataSource(app).getSaleItemsById(kept.getSaleId()).get(0);
        assertEquals(SaleFixture.PARACETAMOL, item.getName());
        // One unit was sold, so the line's sold cost is the unit price, "200", kept as a string.
        assertEquals("200", item.getSold_cost());
        assertEquals("1", item.getServerInventoryId());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.title" is the key under which a notification keeps its title in its extras.
        assertEquals("New Sales Added", shadowOf(nm).getAllNotifications().get(0).extras.getString("android.title"));

        // the owner leaves: the staff end hears it and Store Connect is off there
        WroupService.getInstance(app).disconnect();
        // The staff end reports "Store Connect" through its receiver. The "Connected" flag it
        // clears is visible here because both ends share the preferences.
        TestServer.await(() -> staffResults.contains("Store Connect"));
        assertFalse(connect.getBoolean("Connected", true));
    }

    /** When the staff device can't reach the owner, the sale and all its items are removed. */
    @Test
    public void failedSendRemovesTheSaleAndItsItems() throws Exception {
        // No owner was started, so sending fails, and the sale is rolled back.
        QuickSale screen = sell("Para", "Amox");
        assertEquals("Failed, kindly try again", ShadowToast.getTextOfLatestToast());
        // The screen stays open so the user can retry.
        assertFalse(screen.isFinishing());
        assertTrue(new SaleDataSource(app).getAllSale().isEmpty());
        assertTrue(new SaleItemDataSource(app).getAllSaleItem().isEmpty());
        // The stock of server inventory 1 is left at 50 after the failed two-item sale.
        assertEquals(50, new InventoryDataSource(app).getInventoryByServerId(1).quantity);
    }

    /** Stock changed on a staff device (EditInventory) is applied on the owner and logged there. */
    @Test
    public void staffStockChangeIsAppliedOnTheOwner() throws Exception {
        // Adds product 1 from a colon-separated record.
        Utilities.addProduct(app, "1:Paracetamol Emzor 500mg:6151100011111:Emzor:paracetamol:500mg");
        InventoryDataSource inventory = new InventoryDataSource(app);
        // The row's prices, reorder level, expiry and batch match the extras passed to
        // EditInventory below, so the edit changes only the quantity.
        inventory.createInventory(1, 50, 1, 1, "200", "150", "", "10", 1, 1, 1, 1, "30-Jun-30", "PCM-01", "Paracetamol Emzor 500mg");
        startOwner();
        joinStaff();
        // The staff flags are set after joining, right before the screen that reads them opens.
        connect.edit().putBoolean("Connected", true).putBoolean("Admin", false).commit();

        EditInventory edit = Robolectric.buildActivity(EditInventory.class, new Intent(app, EditInventory.class)
                .putExtra("productId", "1").putExtra("sellingPrice", "200").putExtra("costPrice", "150")
                .putExtra("quantity", "50").putExtra("reorderLevel", "10").putExtra("packingType", "1")
                .putExtra("inventoryServerId", "1").putExtra("ExpiryDate", "30-Jun-30").putExtra("batchName", "PCM-01"))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) edit.findViewById(R.id.edtQuantity)).setText("44");
        edit.findViewById(R.id.btnSave).performClick();

        // Exactly one activity-log event on the owner marks that the change was applied.
        TestServer.await(() -> new ActivityLogDataSource(app).getAllActivity().size() == 1);
        assertEquals("Paracetamol Emzor 500mg has been updated", new ActivityLogDataSource(app).getAllActivity().get(0).getEvent());
        // the owner keeps the change as not yet uploaded
        assertEquals(44, inventory.getItemsUpdatedOffline(0).get(0).getQuantity());
    }

    /**
     * Stock added on a staff device through AddInventory is created on the owner, logged once
     * there and kept as created offline.
     */
    @Test
    public void staffNewStockIsAddedOnTheOwner() throws Exception {
        Utilities.addProduct(app, "2:Amoxicillin Fidson 250mg:6151100022222:Fidson:amoxicillin:250mg");
        startOwner();
        joinStaff();
        connect.edit().putBoolean("Connected", true).putBoolean("Admin", false).commit();

        AddInventory add = Robolectric.buildActivity(AddInventory.class).setup().get();
        // Chooses the product by typing "Amox" into the product field and taking the match.
        InventoryStockTest.pick((AutoCompleteTextView) add.findViewById(R.id.edtProduct), "Amox");
        ((EditText) add.findViewById(R.id.edtSellingPrice)).setText("500");
        ((EditText) add.findViewById(R.id.edtCostPrice)).setText("350");
        ((EditText) add.findViewById(R.id.edtQuantity)).setText("24");
        ((EditText) add.findViewById(R.id.edtReorderLevel)).setText("6");
        add.findViewById(R.id.btnSave).performClick();

        // One activity-log entry on the owner shows that the new stock arrived.
        TestServer.await(() -> new ActivityLogDataSource(app).getAllActivity().size() == 1);
        assertEquals("Amoxicillin Fidson 250mg has been added to the inventory", new ActivityLogDataSource(app).getAllActivity().get(0).getEvent());
        // the owner keeps the new stock as not yet uploaded
        assertEquals(24, new InventoryDataSource(app).getItemsCreatedOffline(0).get(0).getQuantity());
    }
}
