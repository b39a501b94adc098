/*
 * Drives checkout on the QuickSale screen end to end under Robolectric, with a stub HTTP server in
 * place of the API. Each test starts from the fixture's two stocked products (50 and 8 units) and
 * a fresh server. It fills a cart, opens the preview dialog and presses its checkout button, then
 * checks what followed: the screen opened next and its extras, the records the server received,
 * and the local sale, item, stock and activity rows. LowStockTest and SaleSuccessTest share the
 * static checkout and finished helpers, calling checkout first and then passing its screen to
 * finished.
 */
package com.fenrevo.druginventory.Sale;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.Model.StoreActivity;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import stubserver.StubServer;

import static com.fenrevo.druginventory.Sale.QuickSaleTest.addByName;
import static com.fenrevo.druginventory.Sale.QuickSaleTest.idle;
import static com.fenrevo.druginventory.Sale.SaleFixture.PARACETAMOL;
import static com.fenrevo.druginventory.Sale.SaleFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * The application context after the fixture has stocked it; every data source in the
     * assertions reads through it.
     */
    private Context ctx;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ctx = SaleFixture.store();
        // A new server per test, stopped in tearDown, so records found with server.find come only
        // from this test's checkouts.
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Builds a cart of one product in this quantity, opens the preview and checks out. */
    public static QuickSale checkout(String product, String quantity) throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the cart is filled.
        QuickSale screen = Robolectric.buildActivity(QuickSale.class).setup().get();
        addByName(screen, product);
        // The cart's only row is at index 0; overwriting its quantity makes the sale total the
        // product's price times this quantity.
        QuickSaleTest.type(((ListView) screen.findViewById(R.id.listQuickSale)).getChildAt(0), R.id.txtQuantity, quantity);
        screen.findViewById(R.id.btnFulfil).performClick();
        idle();
        // The preview is the latest AlertDialog, and its checkout button starts the sale; posting
        // and finishing the screen happen later, which is why callers go through finished.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCheckout).performClick();
        return screen;
    }

    /** The screen the sale opened once it finished. */
    public static Intent finished(QuickSale screen) throws Exception {
        // Waits until the screen is finishing, since only then has it started the activity that is
        // returned.
        TestServer.await(screen::isFinishing);
        return shadowOf(screen).getNextStartedActivity();
    }

    /**
     * Fields of the preview are looked up through the dialog, because they belong to its window,
     * not the screen's.
     */
    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void checkOutOnline() throws Exception {
        QuickSale screen = Robolectric.buildActivity(QuickSale.class).setup().get();
        addByName(screen, "Para");
        // No quantity is typed, so the row keeps 1 unit, giving the ₦200.0 shown on the preview's
        // checkout button.
        screen.findViewById(R.id.btnFulfil).performClick();
        idle();
        AlertDialog preview = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Checkout: ₦200.0", text(preview.getWindow().getDecorView(), R.id.btnCheckout));
        assertEquals(PARACETAMOL, text(preview.getWindow().getDecorView(), R.id.product_name));

        // The new-customer form lives inside the preview dialog. Its first save is refused because
        // the phone is empty and the email has no domain, and each field carries its own error.
        preview.findViewById(R.id.btnnew_customer).performClick();
        type(preview, R.id.edtName, "Chidi Eze");
        type(preview, R.id.edtEmail, "chidi@");
        preview.findViewById(R.id.btnSave).performClick();
        assertEquals("Phone field is required", ((EditText) preview.findViewById(R.id.edtPhone)).getError().toString());
        assertEquals(" Valid Email is required", ((EditText) preview.findViewById(R.id.edtEmail)).getError().toString());
        type(preview, R.id.edtEmail, "chidi@example.test");
        type(preview, R.id.edtPhone, "08031112222");
        // With both fields fixed the customer is saved, announced by a toast and selected in the
        // spinner, so the sale below carries this customer.
        preview.findViewById(R.id.btnSave).performClick();
        idle();
        assertEquals("Customer Added", ShadowToast.getTextOfLatestToast());
        assertEquals("Chidi Eze", ((Spinner) preview.findViewById(R.id.spnCustomer)).getSelectedItem().toString());

        preview.findViewById(R.id.btnCheckout).performClick();
        // The post and the switch to the next screen run off the test thread; waiting for the
        // screen to finish ensures both are done.
        TestServer.await(screen::isFinishing);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(SaleSuccess.class.getName(), next.getComponent().getClassName());
        // The first sale's invoice number. The server record is found by it, and its SalesId links
        // the posted item and the id handed to the next screen.
        JsonObject posted = server.find("sales", "InvoiceNo", "IKE000001");
        assertEquals("Chidi Eze", posted.get("CustomerName").getAsString());
        assertEquals("Ada Obi", posted.get("SoldBy").getAsString());
        assertEquals(posted.get("SalesId").getAsString(), next.getStringExtra("sentReciptID"));
        assertEquals(1, next.getIntExtra("sentRecipt", 0));
        assertEquals("200.0", next.getStringExtra("total"));
        JsonObject postedItem = server.find("saleItems", "SalesId", posted.get("SalesId").getAsString());
        assertEquals(1, postedItem.get("InventoryId").getAsInt());
        // One unit sold from the fixture's 50 leaves 49, both on the server and in the local
        // inventory below.
        assertEquals(49, server.find("inventory", "InventoryId", 1).get("Quantity").getAsInt());

        Sale sale = new SaleDataSource(ctx).getAllSale().get(0);
        assertEquals("IKE000001", sale.invoiceNo);
        // 1 marks a sale the server accepted; the offline test expects 0 for each of its sales.
        assertEquals(1, sale.created_online);
        assertEquals("chidi@example.test", sale.customerEmail);
        List<SaleItem> items = new SaleItemDataSource(ctx).getSaleItemsById(sale.saleId);
        assertEquals("1", items.get(0).quantity);
        assertEquals(49, new InventoryDataSource(ctx).getInventoryByServerId(1).quantity);
        StoreActivity logged = new ActivityLogDataSource(ctx).getAllActivity().get(0);
        assertEquals("New Sales Added", logged.category);
    }

    @Test
    public void saleIsKeptOfflineWhenItCannotBePosted() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept so it can be restored for the second half of the test.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network the sale is not posted and is saved locally in offline mode.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Intent next = finished(checkout("Para", "2"));
        assertEquals(SaleSuccess.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("sentRecipt", 0));
        assertTrue(ShadowToast.showedToast("Sale Successful(Offline Mode)"));

        // Online, but the server does not answer.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Here the device still reports a network but the server is gone. The post fails and the
        // sale is kept offline in the same way.
        server.stop();
        next = finished(checkout("Para", "3"));
        assertEquals(SaleSuccess.class.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("sentRecipt", 0));

        List<Sale> sales = new SaleDataSource(ctx).getAllSale();
        assertEquals(2, sales.size());
        assertEquals(0, sales.get(0).created_online);
        assertEquals(0, sales.get(1).created_online);
        // Offline sales still take stock: 50 − 2 − 3 leaves 45.
        assertEquals(45, new InventoryDataSource(ctx).getInventoryByServerId(1).quantity);
        assertNull(server.find("sales", "InvoiceNo", "IKE000001"));
    }

    /** A cart of Paracetamol (1) above Amoxicillin in this quantity, checked out. */
    private static QuickSale checkoutTwo(String amoxicillin) throws Exception {
        QuickSale screen = Robolectric.buildActivity(QuickSale.class).setup().get();
        addByName(screen, "Amox");
        addByName(screen, "Para");
        // Rows are listed newest first. Amoxicillin, added first, sits at index 1, and
        // Paracetamol, left at 1 unit, is at index 0.
        QuickSaleTest.type(((ListView) screen.findViewById(R.id.listQuickSale)).getChildAt(1), R.id.txtQuantity, amoxicillin);
        screen.findViewById(R.id.btnFulfil).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btnCheckout).performClick();
        // Idles instead of waiting for the screen to finish, because in the tests using this
        // helper the checkout is refused and the screen stays open.
        idle();
        return screen;
    }

    /** Nothing of the checkout stays: no sale, no items, no stock taken, nothing posted or opened. */
    private void nothingSold(QuickSale screen) {
        // The store must be exactly as the fixture left it: stock still at 50 and 8, and no next
        // screen started.
        assertTrue(new SaleDataSource(ctx).getAllSale().isEmpty());
        assertTrue(new SaleItemDataSource(ctx).getAllSaleItem().isEmpty());
        assertEquals(50, new InventoryDataSource(ctx).getInventoryByServerId(1).quantity);
        assertEquals(8, new InventoryDataSource(ctx).getInventoryByServerId(2).quantity);
        assertNull(server.find("sales", "InvoiceNo", "IKE000001"));
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void tooLittleStockIsRefused() throws Exception {
        // 9 units are asked for against the 8 in stock.
        QuickSale screen = checkoutTwo("9");
        assertTrue(ShadowToast.showedToast("You cannot make this sale \n You have only 8 " + SaleFixture.AMOXICILLIN + " left"));
        nothingSold(screen);
    }

    @Test
    public void aCheckoutThatFailsPartWayKeepsNothing() throws Exception {
        // An empty quantity on the second row; the test expects the Paracetamol line, valid on its
        // own, to leave nothing behind either.
        QuickSale screen = checkoutTwo("");
        assertEquals("Unable to submit item", ShadowToast.getTextOfLatestToast());
        nothingSold(screen);
    }

    @Test
    public void aReplyThatIsNotJsonShowsTheFailure() throws Exception {
        // A route that answers checkout posts with an HTML page instead of JSON; pointing the API
        // base URL at it sends this checkout there.
        server.route("POST", "/api/html/", r -> StubServer.Response.text("<html>Service Unavailable</html>"));
        Constant.API_URL = server.apiUrl() + "html/";
        QuickSale screen = checkout("Para", "1");
        // The failure shows as a dialog titled "Action Failed!", and the screen must stay open
        // rather than move on to the success screen.
        TestServer.await(() -> "Action Failed!".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertFalse(screen.isFinishing());
    }
}
