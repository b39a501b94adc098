/*
 * Drives the inventory screens end to end against the stub server and a fresh local database.
 * Before each test the server's inventory and sale item tables are cleared, account type 1 is set,
 * and two products are registered; stock then seeds matching rows on the server and locally.
 * Helpers open InventoryList and wait for its count line, follow a started intent into a built
 * activity, pick from an autocomplete drop-down, and lay out a RecyclerView to read one field per
 * row. The tests cover listing and search, the account-type-2 lock, adding and validating stock,
 * editing with and without an expiry date, refused and allowed deletes, the near-expiry rules, and
 * CSV export.
 */
package com.fenrevo.druginventory.Inventory;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, jobs 1-5: the inventory list, adding, editing and deleting stock, near expiry, CSV export. */
@RunWith(RobolectricTestRunner.class)
public class InventoryStockTest {

    private StubServer server;
    private Context ctx;
    private InventoryDataSource inventory;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Clearing both tables gives every test an empty server. The add test relies on this:
        // after stock(1), the new row is numbered 2.
        server.table("inventory").asList().clear();
        server.table("saleItems").asList().clear();
        ctx = RuntimeEnvironment.getApplication();
        // The local database is reset before products and stock rows are added to it.
        TestServer.freshDatabase();
        account("1");
        // Each product is a colon-separated string. Its first field is the id that stock and
        // getProductById use, and its second is the name the screens show.
        Utilities.addProduct(ctx, "1:Paracetamol 500mg:111:Emzor:paracetamol:500mg");
        Utilities.addProduct(ctx, "2:Amoxicillin 250mg:222:Fidson:amoxicillin:250mg");
        inventory = new InventoryDataSource(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * commit makes the values visible before any activity is built. Type 2 is the one these tests
     * expect to be locked out of adding and editing.
     */
    private void account(String type) {
        ctx.getSharedPreferences(Constant.PREFERENCE_NAME, 0).edit().putString("AccountType", type)
                .putString("StoreId", "1").putString("StoreLocationId", "1").commit();
    }

    /** A stock row both on the server and stored locally, as a login's download leaves it. */
    private void stock(int id, int productId, int qty, String reorder, String expiry, String batch) {
        // The server copy carries no expiry date; only the local row gets one.
        JsonObject row = new JsonObject();
        row.addProperty("InventoryId", id);
        row.addProperty("ProductId", productId);
        row.addProperty("SellingPrice", "200");
        row.addProperty("CostPrice", "150");
        row.addProperty("Quantity", qty);
        row.addProperty("ReorderLevel", reorder);
        row.addProperty("PackingType", 1);
        row.addProperty("BatchName", batch);
        row.addProperty("StoreId", 1);
        row.addProperty("StoreLocationId", 1);
        server.table("inventory").add(row);
        // The local row is stored under the server's id with both online flags set to 1. Its name
        // is taken from the registered product, so it matches what the list shows.
        inventory.createInventory(productId, qty, 1, 1, "200", "150", "", reorder, 1, id, 1, 1, expiry, batch,
                Utilities.getProductById(ctx, String.valueOf(productId)).name);
    }

    /**
     * Formats the date days from today as dd-MMM-yy with US month names, the form the local rows
     * store. 0 gives today, and a negative count gives a past date.
     */
    private static String inDays(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        return new SimpleDateFormat("dd-MMM-yy", Locale.US).format(c.getTime());
    }

    private static List<String> texts(RecyclerView list, int id) {
        // A RecyclerView creates its child views only after measure and layout. 480 by 2000 pixels
        // leaves room for the few rows these tests add, and only rows laid out inside it are read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    private InventoryList openList() throws Exception {
        final InventoryList list = Robolectric.buildActivity(InventoryList.class).setup().get();
        // The count line ends with this suffix once the list has loaded, so the wait means the
        // rows are ready.
        TestServer.await(() -> ((TextView) list.findViewById(R.id.prodctCount)).getText().toString()
                .endsWith("Inventory Item(s)"));
        return list;
    }

    /**
     * Takes the next started intent off the queue, checks its target class, and builds that
     * activity from the same intent so that its extras reach it.
     */
    private <T extends android.app.Activity> T follow(android.app.Activity from, Class<T> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen opened", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Types into a search box and picks its one suggestion, as a tap on the drop-down does. */
    public static void pick(AutoCompleteTextView box, String typed) throws Exception {
        // Filtering does not finish on the test thread, so the wait needs exactly one suggestion;
        // a query that matches none or several never satisfies it.
        box.setText(typed);
        TestServer.await(() -> box.getAdapter().getCount() == 1);
        box.showDropDown();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Selecting position 0 and then completing reproduces a tap on that suggestion, which is
        // what the screen reacts to.
        box.setListSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        box.performCompletion();
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void listShowsCountSearchesAndOpensARowForEditing() throws Exception {
        stock(1, 1, 50, "10", inDays(300), "PCM-01");
        stock(2, 2, 8, "10", inDays(300), "AMX-07");
        InventoryList list = openList();

        assertEquals("2 Inventory Item(s)", ((TextView) list.findViewById(R.id.prodctCount)).getText().toString());
        RecyclerView rows = list.findViewById(R.id.listViewInventory);
        // Rows are listed in the order they were stored.
        assertEquals(java.util.Arrays.asList("Paracetamol 500mg", "Amoxicillin 250mg"), texts(rows, R.id.txtProductName));

        // The search box finds a row by its product and batch and opens it, as a row tap does.
        pick((AutoCompleteTextView) list.findViewById(R.id.edtInventory), "Amox");
        EditInventory edit = follow(list, EditInventory.class);
        assertEquals("Amoxicillin 250mg", ((TextView) edit.findViewById(R.id.edtProduct)).getText().toString());
        // The edit form is filled in from the chosen row: quantity 8 and batch AMX-07.
        assertEquals("8", ((EditText) edit.findViewById(R.id.edtQuantity)).getText().toString());
        assertEquals("AMX-07", ((EditText) edit.findViewById(R.id.edtBatchName)).getText().toString());
    }

    @Test
    public void accountTypeTwoCannotAddOrEdit() throws Exception {
        account("2");
        stock(1, 1, 50, "10", inDays(300), "PCM-01");
        InventoryList list = openList();

        assertEquals(View.GONE, list.findViewById(R.id.fab).getVisibility());
        RecyclerView rows = list.findViewById(R.id.listViewInventory);
        // texts lays out the rows, so child 0 exists to be clicked.
        texts(rows, R.id.txtProductName);
        rows.getChildAt(0).performClick();
        // For type 2, a row tap starts nothing and only shows a toast.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals("Sorry, you are not authorized to edit inventory", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addStockPostsItAndStoresItUnderTheServersId() throws Exception {
        stock(1, 1, 50, "10", inDays(300), "PCM-01");
        InventoryList list = openList();
        // The add button is visible for type 1, so its click starts AddInventory.
        list.findViewById(R.id.fab).performClick();
        AddInventory add = follow(list, AddInventory.class);

        pick((AutoCompleteTextView) add.findViewById(R.id.edtProduct), "Amox");
        type(add, R.id.edtSellingPrice, "500");
        type(add, R.id.edtCostPrice, "350");
        type(add, R.id.edtQuantity, "24");
        type(add, R.id.edtReorderLevel, "6");
        type(add, R.id.edtBatchName, "AMX-09");
        ((Spinner) add.findViewById(R.id.spnPackingType)).setSelection(1);
        Calendar expiry = Calendar.getInstance();
        expiry.add(Calendar.DAY_OF_MONTH, 40);
        // Confirms the date picker 40 days ahead, then idles so the chosen date reaches the form
        // before save.
        add.findViewById(R.id.txtDoB).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(expiry.get(Calendar.YEAR), expiry.get(Calendar.MONTH), expiry.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        add.findViewById(R.id.btnSave).performClick();

        // The save does not complete on the test thread, so the test waits until AddInventory
        // finishes; it then returns to InventoryList.
        TestServer.await(() -> add.isFinishing());
        assertEquals(InventoryList.class.getName(), shadowOf(add).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Inventory Added", ShadowToast.getTextOfLatestToast());
        JsonObject posted = server.find("inventory", "BatchName", "AMX-09");
        // The server numbers the new row 2, after seeded row 1, and the local copy is stored under
        // that server id.
        assertEquals(2, posted.get("InventoryId").getAsInt());
        assertEquals(2, posted.get("ProductId").getAsInt());
        assertEquals(24, posted.get("Quantity").getAsInt());
        // Spinner position 1 is sent as PackingType 2.
        assertEquals(2, posted.get("PackingType").getAsInt());
        assertEquals("500", posted.get("SellingPrice").getAsString());
        Inventory stored = inventory.getInventoryByServerId(2);
        assertEquals(24, stored.quantity);
        assertEquals(2, stored.packetType);
        assertEquals("AMX-09", stored.BatchName);
        assertEquals("Amoxicillin 250mg", stored.name);
        // The local expiry keeps the dd-MMM-yy form of the picked date.
        assertEquals(new SimpleDateFormat("dd-MMM-yy", Locale.US).format(expiry.getTime()), stored.expiryDate);
    }

    @Test
    public void addStockRefusesAFormEditInventoryWouldRefuse() throws Exception {
        // Product and quantity are left empty, and a selling price of 100 is below the cost of
        // 150. The save must set all three errors and store nothing on the server or locally.
        AddInventory add = Robolectric.buildActivity(AddInventory.class).setup().get();
        type(add, R.id.edtSellingPrice, "100");
        type(add, R.id.edtCostPrice, "150");
        type(add, R.id.edtReorderLevel, "5");
        add.findViewById(R.id.btnSave).performClick();

        assertEquals("Product field is required", ((TextView) add.findViewById(R.id.edtProduct)).getError().toString());
        assertEquals("Selling Price must be higher the Cost Price",
                ((EditText) add.findViewById(R.id.edtSellingPrice)).getError().toString());
        assertEquals("Quantity field is required", ((EditText) add.findViewById(R.id.edtQuantity)).getError().toString());
        assertEquals(0, server.table("inventory").size());
        assertTrue(inventory.getAllInventory().isEmpty());
    }

    /**
     * Clicks the row whose adapter position equals the row's local id minus one, so local id 2
     * must sit at position 1. If no child matches, follow fails with "no screen opened".
     */
    private EditInventory openEdit(int serverId) throws Exception {
        InventoryList list = openList();
        RecyclerView rows = list.findViewById(R.id.listViewInventory);
        texts(rows, R.id.txtProductName);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (rows.getChildAdapterPosition(rows.getChildAt(i)) == inventory.getInventoryByServerId(serverId).inventoryId - 1) {
                rows.getChildAt(i).performClick();
            }
        }
        return follow(list, EditInventory.class);
    }

    @Test
    public void editSavesTheChangesAndKeepsTheExpiryDate() throws Exception {
        String expiry = inDays(200);
        stock(1, 1, 50, "10", expiry, "PCM-01");
        EditInventory edit = openEdit(1);
        // Idling lets the form finish loading the row before fields are overwritten.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        type(edit, R.id.edtQuantity, "45");
        type(edit, R.id.edtSellingPrice, "220");
        edit.findViewById(R.id.btnSave).performClick();

        // Saving an edit also finishes the screen, after a toast.
        TestServer.await(() -> edit.isFinishing());
        assertEquals("Inventory Updated", ShadowToast.getTextOfLatestToast());
        JsonObject row = server.find("inventory", "InventoryId", 1);
        assertEquals(45, row.get("Quantity").getAsInt());
        assertEquals("220", row.get("SellingPrice").getAsString());
        // The server holds the expiry as yyyy-MM-dd'T'HH:mm:ss. Converting it back to dd-MMM-yy
        // must give the date the row started with.
        assertEquals(new SimpleDateFormat("dd-MMM-yy", Locale.US).format(
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(row.get("ExpiryDate").getAsString())), expiry);
        Inventory stored = inventory.getInventoryByServerId(1);
        assertEquals(45, stored.quantity);
        assertEquals("220", stored.sellingPrice);
        assertEquals(expiry, stored.expiryDate);
    }

    @Test
    public void editOfARowWithoutExpiryStoresNoneAndAServerRefusalShowsItsStatus() throws Exception {
        stock(1, 1, 50, "10", null, "PCM-01");
        EditInventory edit = openEdit(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(edit, R.id.edtQuantity, "40");
        edit.findViewById(R.id.btnSave).performClick();
        TestServer.await(() -> edit.isFinishing());
        // A row stored without an expiry date stays without one locally, and no ExpiryDate key is
        // sent to the server.
        assertNull(inventory.getInventoryByServerId(1).expiryDate);
        assertFalse(server.find("inventory", "InventoryId", 1).has("ExpiryDate"));

        // A row the server no longer has: the save fails with the server's status, nothing changes locally.
        server.table("inventory").remove(0);
        EditInventory again = openEdit(1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        type(again, R.id.edtQuantity, "10");
        again.findViewById(R.id.btnSave).performClick();
        // The failure is reported in an AlertDialog, so the test waits for one to appear.
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Action Failed!", shadowOf(failed).getTitle().toString());
        assertEquals("Inventory not found", shadowOf(failed).getMessage().toString());
        // The quantity stays 40 from the first save, not the 10 just typed.
        assertEquals(40, inventory.getInventoryByServerId(1).quantity);
    }

    /**
     * Taps delete and confirms. It then waits until either a new dialog replaces the confirmation
     * (the refusal) or the screen finishes (the success), and returns whichever dialog is latest.
     */
    private android.support.v7.app.AlertDialog deleteFrom(EditInventory edit) throws Exception {
        edit.findViewById(R.id.delete_inv).performClick();
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestServer.await(() -> ShadowDialog.getLatestDialog() != confirm || edit.isFinishing());
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void deleteRemovesTheRowUnlessASaleUsedIt() throws Exception {
        stock(1, 1, 50, "10", inDays(300), "PCM-01");
        stock(2, 2, 8, "10", inDays(300), "AMX-07");
        // A sale item pointing at inventory 2 is what the server refuses the delete on.
        JsonObject sold = new JsonObject();
        sold.addProperty("SalesItemId", 1);
        sold.addProperty("InventoryId", 2);
        server.table("saleItems").add(sold);

        EditInventory used = openEdit(2);
        android.support.v7.app.AlertDialog refused = deleteFrom(used);
        assertEquals("This inventory item cannot be deleted because it has one or more sales transactions attached to it",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        assertNotNull(server.find("inventory", "InventoryId", 2));
        assertNotNull(inventory.getInventoryByServerId(2));

        EditInventory unused = openEdit(1);
        deleteFrom(unused);
        // A successful delete finishes the screen, toasts, and removes the row on both sides.
        assertTrue(unused.isFinishing());
        assertEquals("Inventory successfully deleted", ShadowToast.getTextOfLatestToast());
        assertNull(server.find("inventory", "InventoryId", 1));
        assertNull(inventory.getInventoryByServerId(1));
    }

    /**
     * Runs with the fr qualifier while inDays writes US month names, so the screen must still read
     * those dates correctly under a French locale.
     */
    @Test
    @Config(qualifiers = "fr")
    public void nearExpiryListsRowsWithinNinetyDaysOrExpiredWithDaysLeft() throws Exception {
        // Only the row due in 11 days and the one 3 days past fall within 90 days. The row 200
        // days out and the row with no date are left out.
        stock(1, 1, 50, "10", inDays(11), "SOON");
        stock(2, 2, 8, "10", inDays(-3), "GONE");
        stock(3, 1, 20, "10", inDays(200), "LATER");
        stock(4, 2, 20, "10", null, "NODATE");
        InventoryList list = openList();
        shadowOf(list).clickMenuItem(R.id.expires);
        OutdatedInventory outdated = follow(list, OutdatedInventory.class);
        TestServer.await(() -> ((TextView) outdated.findViewById(R.id.prodctCount)).getText().toString()
                .equals("2 Inventory Item(s)"));

        RecyclerView rows = outdated.findViewById(R.id.listViewInventory);
        assertEquals(java.util.Arrays.asList("Batch: SOON", "Batch: GONE"), texts(rows, R.id.txtBatchName));
        // 11 days ahead is shown as 10 day(s) left, following the whole-day rule checked in
        // daysLeftRules.
        assertEquals(java.util.Arrays.asList("10 day(s) left", "Expired!"), texts(rows, R.id.txtDaysLeft));
    }

    @Test
    public void daysLeftRules() {
        OutdatedInventory screen = new OutdatedInventory();
        // The screen's checkDate accepts dates 89 days ahead and far in the past, rejects 91 days
        // ahead, and returns false for a string that is not dd-MMM-yy.
        assertTrue(screen.checkDate(inDays(89)));
        assertFalse(screen.checkDate(inDays(91)));
        assertTrue(screen.checkDate(inDays(-400)));
        assertFalse(screen.checkDate("2030-06-30"));

        // The adapter counts whole days, so N days ahead gives N−1 left (121 gives 120). Today or
        // any earlier date gives Expired!, and an unparsable string comes back unchanged.
        com.fenrevo.druginventory.Adapter.OutdatedAdapter rows =
                new com.fenrevo.druginventory.Adapter.OutdatedAdapter(new ArrayList<Inventory>(), ctx, screen);
        // An item expiring tomorrow is not expired yet, even with less than a whole day left.
        assertEquals("0 day(s) left", rows.checkDate(inDays(1)));
        assertEquals("Expired!", rows.checkDate(inDays(0)));
        assertEquals("Expired!", rows.checkDate(inDays(-1)));
        assertEquals("120 day(s) left", rows.checkDate(inDays(121)));
        assertEquals("2030-06-30", rows.checkDate("2030-06-30"));
    }

    @Test
    public void exportToStorageThatCantBeWrittenSaysItFailed() throws Exception {
        stock(1, 1, 50, "10", inDays(300), "PCM-01");
        InventoryList list = openList();
        // the storage is gone: a plain file stands where its folder was
        ShadowEnvironment.setExternalStorageDirectory(File.createTempFile("sdcard", "").toPath());
        shadowOf(list).clickMenuItem(R.id.export);
        TestServer.await(() -> "Export failed!".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed export, no share chooser is started.
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void exportWritesTheInventoryCsvAndOffersToShareIt() throws Exception {
        stock(1, 1, 50, "10", inDays(300), "PCM-01");
        stock(2, 2, 8, "12", inDays(300), "AMX-07");
        InventoryList list = openList();
        shadowOf(list).clickMenuItem(R.id.export);

        // The toast only starts with this text, so the check uses startsWith.
        TestServer.await(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Export successful!"));
        // The export goes under SIMI/Inventory in external storage, and exactly one file is
        // expected there.
        File[] files = new File(Environment.getExternalStorageDirectory(), "SIMI/Inventory").listFiles();
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath(), StandardCharsets.UTF_8);
        assertEquals("\"Product\",\"Quantity\",\"Cost Price\",\"Selling Price\",\"Reordering Level\",\"Type\"", lines.get(0));
        assertEquals("\"Amoxicillin 250mg\",\"8\",\"150\",\"200\",\"12\",\"Packet\"", lines.get(2));

        Intent chooser = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("file://" + files[0].getAbsolutePath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
