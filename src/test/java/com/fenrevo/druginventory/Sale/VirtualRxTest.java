/*
 * Covers pushed product requests from three sides. The dashboard tiles fragment opens a dialog
 * that posts a customer's request to the stub server. The messaging service logs each incoming
 * push in ActivityLogDataSource and posts a notification. VirtualRx and StoreActivityLog read a
 * logged payload back and route taps. setUp writes the store, user and account-type preferences
 * that the fragment and service read.
 */
package com.fenrevo.druginventory.Sale;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.Firebase_Cl.MyFirebaseMessagingService;
import com.fenrevo.druginventory.Fragment.Menu_frag;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Reporting.SalesReportTest;
import com.fenrevo.druginventory.SplashScreen;
import com.fenrevo.druginventory.TestServer;
import com.fenrevo.druginventory.User.StoreActivityLog;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: Virtual Rx requests, as pushed messages, in the activity log and on their own screen. */
@RunWith(RobolectricTestRunner.class)
public class VirtualRxTest {
    /**
     * Serves both as an incoming push payload and as the exact body the dialog test expects to be
     * sent: a PushSaleIn object for the customer and a PushProductIn array of name and quantity
     * rows, quantities as strings. VirtualRx must parse these same field names, since the screen
     * test asserts the customer fields and both product rows.
     */
    static final String PAYLOAD = "{\"PushSaleIn\":{\"StoreId\":1,\"CustomerName\":\"Ngozi Okafor\","
            + "\"CustomerPhone\":\"08051234567\",\"UserId\":\"1\"},\"PushProductIn\":["
            + "{\"ProductName\":\"Vitamin C\",\"Quantity\":\"2\"},{\"ProductName\":\"Insulin\",\"Quantity\":\"1\"}]}";

    private StubServer server;
    private Context context;
    private ActivityLogDataSource log;
    /**
     * The tests both seed and read flags here, among them RxAgree, MyBalance and NewNotification.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
        log = new ActivityLogDataSource(context);
        prefs = context.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // commit() writes synchronously, so the values are in place before any screen or service
        // reads them.
        prefs.edit().putString("StoreId", "1").putString("UserId", "1").putString("AccountType", "1").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The dashboard's tiles fragment, on a screen of its own, resumed (which fetches the wallet balance). */
    private static Menu_frag dashboard() {
        // Hosts Menu_frag in a plain AppCompatActivity. commitNow attaches it synchronously, so
        // getView() is non-null on return and onResume has already started the balance fetch.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Menu_frag tiles = new Menu_frag();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tiles).commitNow();
        return tiles;
    }

    /**
     * Looks the field up inside the dialog's view, not the activity, because the form lives in the
     * AlertDialog.
     */
    private static void type(View dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Returns the content view of the most recently shown AlertDialog, so it must be called right
     * after the tile click that opens it.
     */
    private static View openPushDialog(Menu_frag tiles) {
        tiles.getView().findViewById(R.id.txtPushSaleFab).performClick();
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void aStorePushesACustomersRequestAfterAcceptingTheAgreementOnce() throws Exception {
        Menu_frag tiles = dashboard();
        // The dialog reads MyBalance when it opens, so the test waits for the fetched balance to
        // be stored first.
        TestServer.await(() -> "2500".equals(prefs.getString("MyBalance", null)));
        View dialog = openPushDialog(tiles);
        assertEquals("Rx Balance: N2500", ((TextView) dialog.findViewById(R.id.myBalance)).getText().toString());
        // On first use the agreement pane is shown and the form is hidden. Accepting it sets
        // RxAgree and reveals the form.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.agreeLay).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.mainLay).getVisibility());
        dialog.findViewById(R.id.loginBtnAgree).performClick();
        assertTrue(prefs.getBoolean("RxAgree", false));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mainLay).getVisibility());

        type(dialog, R.id.cus_name, "Ngozi Okafor");
        type(dialog, R.id.cus_num, "08051234567");
        type(dialog, R.id.cus_add, "3 Allen Avenue, Ikeja");
        type(dialog, R.id.cus_prod, "Vitamin C");
        type(dialog, R.id.cus_qty, "2");
        // new_line adds a second product row. The test then addresses its fields by the literal
        // ids 12 and 102, so changing how added rows are numbered breaks these lookups.
        dialog.findViewById(R.id.new_line).performClick();
        type(dialog, 12, "Insulin");
        type(dialog, 102, "1");
        dialog.findViewById(R.id.loginBtn).performClick();
        // Success shows this toast, dismisses the dialog and leaves one request in the stub's
        // pushSales table.
        TestServer.await(() -> "Sale has been pushed successfully!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        JsonObject pushed = server.table("pushSales").get(0).getAsJsonObject();
        assertEquals("Ngozi Okafor", pushed.getAsJsonObject("PushSaleIn").get("CustomerName").getAsString());
        assertEquals("3 Allen Avenue, Ikeja", pushed.getAsJsonObject("PushSaleIn").get("CustomerAddress").getAsString());
        // A string comparison, so both row order and the exact serialized form (quantities as
        // strings) are pinned.
        assertEquals("[{\"ProductName\":\"Vitamin C\",\"Quantity\":\"2\"},{\"ProductName\":\"Insulin\",\"Quantity\":\"1\"}]",
                pushed.getAsJsonArray("PushProductIn").toString());
    }

    @Test
    public void resumingTheDashboardStartsNoNewRequestThreads() throws Exception {
        // Counts dispatcher threads before two extra pause and resume cycles. The count must not
        // rise, so repeated resumes must not leave extra request threads behind.
        ActivityController<AppCompatActivity> host = Robolectric.buildActivity(AppCompatActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Menu_frag()).commitNow();
        long threads = SalesReportTest.dispatchers();
        host.pause().resume().pause().resume();
        assertTrue(SalesReportTest.dispatchers() <= threads);
    }

    @Test
    public void thePushFormRefusesBadFieldsAndShowsAFailedPush() throws Exception {
        // RxAgree is preset so the agreement pane is skipped. StoreId is switched to 9 so the
        // later valid push is refused by the stub.
        prefs.edit().putBoolean("RxAgree", true).putString("StoreId", "9").commit();
        View dialog = openPushDialog(dashboard());
        assertEquals(View.GONE, dialog.findViewById(R.id.agreeLay).getVisibility());
        type(dialog, R.id.cus_name, "Ngozi Okafor");
        // Ten digits are refused while the eleven-digit number later passes, and a quantity of 0
        // is refused.
        type(dialog, R.id.cus_num, "0805123456");
        type(dialog, R.id.cus_add, "3 Allen Avenue, Ikeja");
        type(dialog, R.id.cus_prod, "Vitamin C");
        type(dialog, R.id.cus_qty, "0");
        dialog.findViewById(R.id.loginBtn).performClick();
        // Both errors are present after one click, so validation checks every field before
        // returning rather than stopping at the first bad one.
        assertEquals("Valid Number is required", ((EditText) dialog.findViewById(R.id.cus_num)).getError().toString());
        assertEquals("Quantity is required", ((EditText) dialog.findViewById(R.id.cus_qty)).getError().toString());

        // a push the server refuses (no such store) keeps the dialog open with its message
        type(dialog, R.id.cus_num, "08051234567");
        type(dialog, R.id.cus_qty, "2");
        dialog.findViewById(R.id.loginBtn).performClick();
        // On a refused push, the in-dialog hint reads "Connection failed!", the dialog stays open
        // and the stub records nothing.
        TestServer.await(() -> "Connection failed!".equals(((TextView) dialog.findViewById(R.id.hinter)).getText().toString()));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, server.table("pushSales").size());
    }

    private static String text(VirtualRx screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Builds a RemoteMessage from a Bundle. A null payload leaves the key absent, which is the
     * case of a message with nothing to open.
     */
    private static RemoteMessage message(String title, String text, String payload) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("text", text);
        if (payload != null) data.putString("payload", payload);
        return new RemoteMessage(data);
    }

    @Test
    public void aPushMessageIsLoggedAndNotifiedAndItsNotificationOpensTheAppWithThePayload() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        // One message yields an unread log row holding the raw payload, the NewNotification flag,
        // and notification id 1. Its content intent opens SplashScreen with the payload as an
        // extra.
        service.onMessageReceived(message("Virtual Rx", "You received a new product request", PAYLOAD));

        assertEquals("unread", log.getAllActivity().get(0).read);
        assertEquals(PAYLOAD, log.getAllActivity().get(0).data);
        assertTrue(prefs.getBoolean("NewNotification", false));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(1);
        assertEquals("You received a new product request", shown.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
        assertEquals(PAYLOAD, open.getStringExtra("payload"));

        // a "Congratulations" message carries nothing to open
        service.onMessageReceived(message("Virtual Rx", "Congratulations, your request was filled", null));
        // After the second message, get(0) is the newest row, now with null read and data.
        // Notification id 1 is reused, so the new one replaces the first and its intent carries no
        // payload.
        assertEquals("Virtual Rx", log.getAllActivity().get(0).getCategory());
        assertNull(log.getAllActivity().get(0).read);
        assertNull(log.getAllActivity().get(0).data);
        assertNull(shadowOf(shadowOf(manager).getNotification(1).contentIntent).getSavedIntent().getStringExtra("payload"));

        // a message with a title and no text is still logged and shown
        service.onMessageReceived(message("Rx update", null, PAYLOAD));
        // A message with a title but null text is still logged (three rows so far) and shown with
        // that title.
        assertEquals(3, log.getAllActivity().size());
        assertEquals("Rx update", shadowOf(manager).getNotification(1).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aPushedRequestShowsItsCustomerAndProducts() {
        // The log row is seeded directly rather than through the messaging service.
        log.createActivity("Virtual Rx", "You received a new product request", "01/03/2024 10:15 AM",
                "unread", PAYLOAD);

        // from the notification (MasterActivity hands on the payload only): the log row stays unread
        VirtualRx screen = Robolectric.buildActivity(VirtualRx.class,
                new Intent(context, VirtualRx.class).putExtra("payload", PAYLOAD)).setup().get();
        // The intent carries only the payload and no payloadId, so the screen has no log row to
        // mark and the row stays unread.
        assertEquals("Ngozi Okafor", text(screen, R.id.txtCustomerName));
        assertEquals("08051234567", text(screen, R.id.txtCustomerPhone));
        LinearLayout products = screen.findViewById(R.id.productList);
        assertEquals(2, products.getChildCount());
        // Each product is rendered as "quantity x name", in payload order.
        assertEquals("2 x Vitamin C", ((TextView) products.getChildAt(0)).getText().toString());
        assertEquals("1 x Insulin", ((TextView) products.getChildAt(1)).getText().toString());
        assertEquals("unread", log.getAllActivity().get(0).read);
    }

    /**
     * Measures and lays the RecyclerView out at a fixed 480 by 1600 so it creates child views
     * without a window. getChildAt indexes laid-out children, so position means visible row.
     */
    private static View row(RecyclerView list, int position) {
        list.measure(0, 0);
        list.layout(0, 0, 480, 1600);
        return list.getChildAt(position);
    }

    @Test
    public void theLogListsNewestFirstAndRoutesATapUntilTheRequestIsClosed() {
        log.createActivity("New Sales Added", "3 item(s) sold", "01/03/2024 09:00 AM", null, null);
        // createActivity returns the new row's id as a long. It is cast here because VirtualRx
        // later receives it as the int extra payloadId.
        int id = (int) log.createActivity("Virtual Rx", "You received a new product request", "01/03/2024 10:15 AM",
                "unread", PAYLOAD);
        ActivityController<StoreActivityLog> controller = Robolectric.buildActivity(StoreActivityLog.class).setup();
        StoreActivityLog screen = controller.get();
        RecyclerView list = screen.findViewById(R.id.activityList);
        // Newest first: the 10:15 request is above the 09:00 sales entry.
        assertEquals("Virtual Rx", ((TextView) row(list, 0).findViewById(R.id.txtCategory)).getText().toString());
        assertEquals("3 item(s) sold", ((TextView) row(list, 1).findViewById(R.id.txtContent)).getText().toString());

        // A sales entry routes to SalesLog, while a request entry routes to VirtualRx with its row
        // id as payloadId.
        row(list, 1).findViewById(R.id.content_frame).performClick();
        assertEquals(SalesLog.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        row(list, 0).findViewById(R.id.content_frame).performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(VirtualRx.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra("payloadId", 0));

        // Opening VirtualRx with a payloadId marks that log row closed.
        Robolectric.buildActivity(VirtualRx.class, open).setup();
        assertEquals("closed", log.getAllActivity().get(0).read);
        // Pausing and resuming reloads the list so it reads the closed state. A tap on a closed
        // request then starts nothing.
        controller.pause().resume();
        row(list, 0).findViewById(R.id.content_frame).performClick();
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
