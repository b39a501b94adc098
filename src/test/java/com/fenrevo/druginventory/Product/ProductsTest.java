/*
 * Covers the product screens under Robolectric against a stub server: listing and searching,
 * adding with validation and barcode capture, editing and deleting. setUp logs in as store 1 with
 * account type 1 and rebuilds the local product file from three lines, so the file and the stub's
 * products table start out matching. After each save, a test checks both the stub's table and what
 * Utilities reads back from the file. Barcode scans are faked by setting MaterialBarcodeScanner's
 * next code before clicking the capture button.
 */
package com.fenrevo.druginventory.Product;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    private StubServer server;
    private Context context;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        context = RuntimeEnvironment.getApplication();
        // Account type 1 may open the editor; one test switches to 2 to check the refusal.
        loggedIn("1");
        // the product file as the log-in downloads it from the seed's products
        new File(Environment.getExternalStorageDirectory(), "SIMI/Product/product.txt").delete();
        Utilities.addProduct(context, "1:Paracetamol Emzor 500mg:6151100011111:Emzor:paracetamol:500mg");
        Utilities.addProduct(context, "2:Amoxicillin Fidson 250mg:6151100022222:Fidson:amoxicillin:250mg");
        Utilities.addProduct(context, "3:Vitamin C Swiss 100mg::Swiss:ascorbic acid:100mg");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Writes the login values the product screens read: store id, store location id and account
     * type.
     */
    private void loggedIn(String accountType) {
        context.getSharedPreferences(Constant.PREFERENCE_NAME, 0).edit().putString("StoreId", "1")
                .putString("StoreLocationId", "1").putString("AccountType", accountType).commit();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * Sets the code the scanner will return, clicks capture, then calls await with a condition
     * that is already true before the test asserts.
     */
    private static void scan(Activity a, String code) throws Exception {
        MaterialBarcodeScanner.setNextCode(code);
        a.findViewById(R.id.captureNew).performClick();
        TestServer.await(() -> true);
    }

    /**
     * Stores the intent inside the condition because getNextStartedActivity removes it from the
     * queue, so a second call would miss it.
     */
    private static Intent awaitStarted(Activity a) throws Exception {
        Intent[] started = new Intent[1];
        TestServer.await(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Waits for the count label to be filled, which marks the product list as loaded.
     */
    private static ViewProducts openList() throws Exception {
        ViewProducts list = Robolectric.buildActivity(ViewProducts.class).setup().get();
        TestServer.await(() -> text(list, R.id.prodctCount).length() > 0);
        return list;
    }

    /**
     * EditProduct takes the product id as a string extra named productid.
     */
    private static EditProduct openEdit(String productId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditProduct.class).putExtra("productid", productId);
        return Robolectric.buildActivity(EditProduct.class, intent).setup().get();
    }

    /**
     * Fills only name, manufacturer and weight, which the save checks. The saved name joins them:
     * Ibuprofen, Mopson and 200mg become Ibuprofen Mopson 200mg.
     */
    private static AddProduct filledAddForm(String name, String manufacturer, String weight) {
        AddProduct add = Robolectric.buildActivity(AddProduct.class).setup().get();
        type(add, R.id.edtProductName, name);
        type(add, R.id.edtManu, manufacturer);
        type(add, R.id.edtWeight, weight);
        return add;
    }

    // 1. the list

    @Test
    public void theListShowsTheProductsByNameWithTheirCountAndATapOpensTheEditor() throws Exception {
        ViewProducts list = openList();
        assertEquals("3 Product(s)", text(list, R.id.prodctCount));
        RecyclerView rows = list.findViewById(R.id.listViewProduct);
        // RecyclerView creates no child views until it is measured and laid out, so it is given a
        // 480x800 size here.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        // Amoxicillin comes first and Vitamin C third, showing the rows are sorted by name rather
        // than by id.
        View first = rows.getChildAt(0);
        assertEquals("Amoxicillin Fidson 250mg", ((TextView) first.findViewById(R.id.txtProductName)).getText().toString());
        assertEquals("Produced by Fidson", ((TextView) first.findViewById(R.id.txtManufacturer)).getText().toString());
        assertEquals("SKU: 6151100022222", ((TextView) first.findViewById(R.id.txtSku)).getText().toString());
        assertEquals("Vitamin C Swiss 100mg", ((TextView) rows.getChildAt(2).findViewById(R.id.txtProductName)).getText().toString());

        first.performClick();
        Intent edit = shadowOf(list).getNextStartedActivity();
        assertEquals(EditProduct.class.getName(), edit.getComponent().getClassName());
        // The tap passes the product's id, 2, not its row position, 0.
        assertEquals("2", edit.getStringExtra("productid"));
    }

    @Test
    public void searchingByNameFindsTheProductAndOnlyAnAdminMayOpenIt() throws Exception {
        ViewProducts list = openList();
        AutoCompleteTextView search = list.findViewById(R.id.edtProduct);
        search.requestFocus();
        search.setText("Vit");
        // Typing "Vit" must narrow the adapter to a single product.
        TestServer.await(() -> search.getAdapter().getCount() == 1);
        // a pick from the dropdown: its list holds the filtered adapter
        ListView dropdown = new ListView(list);
        dropdown.setAdapter(search.getAdapter());
        // Opening product 3 shows position 0 is resolved in the filtered list, not the full list,
        // whose first entry is product 2.
        search.getOnItemClickListener().onItemClick(dropdown, null, 0, 0);
        assertEquals("3", shadowOf(list).getNextStartedActivity().getStringExtra("productid"));

        // As account type 2, the add button is hidden, and tapping a row only shows a toast.
        loggedIn("2");
        ViewProducts staffList = openList();
        assertEquals(View.GONE, staffList.findViewById(R.id.fab).getVisibility());
        RecyclerView rows = staffList.findViewById(R.id.listViewProduct);
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.getChildAt(0).performClick();
        assertNull(shadowOf(staffList).getNextStartedActivity());
        assertEquals("Sorry, you are not authorized to edit products", ShadowToast.getTextOfLatestToast());
    }

    // 2. adding

    @Test
    public void addingAProductStoresItUnderTheServersIdAndLogsIt() throws Exception {
        // The stub assigns id 4, the next after the three seeded products, and the local file
        // stores the product under that same id.
        AddProduct add = filledAddForm("Ibuprofen", "Mopson", "200mg");
        type(add, R.id.edtActiveIng, "ibuprofen");
        add.findViewById(R.id.btnSaveProduct).performClick();

        assertEquals(ViewProducts.class.getName(), awaitStarted(add).getComponent().getClassName());
        assertEquals("Product Added", ShadowToast.getTextOfLatestToast());
        JsonObject row = server.find("products", "ProductName", "Ibuprofen Mopson 200mg");
        assertEquals(4, row.get("ProductId").getAsInt());
        assertEquals("Ibuprofen Mopson 200mg", Utilities.getProductById(context, "4").name);
        assertEquals("ibuprofen", Utilities.getProductById(context, "4").activeIng);
        // The first entry returned from the activity log records the addition.
        assertEquals("New Product Added", new ActivityLogDataSource(context).getAllActivity().get(0).getCategory());
    }

    @Test
    public void aProductNeedsNameManufacturerAndWeightAndANameTakenIsRefused() throws Exception {
        // With all three fields empty, each one gets an error and the progress bar stays hidden.
        AddProduct incomplete = filledAddForm("", "", "");
        incomplete.findViewById(R.id.btnSaveProduct).performClick();
        assertNotNull(((EditText) incomplete.findViewById(R.id.edtProductName)).getError());
        assertNotNull(((EditText) incomplete.findViewById(R.id.edtManu)).getError());
        assertNotNull(((EditText) incomplete.findViewById(R.id.edtWeight)).getError());
        assertEquals(View.GONE, incomplete.findViewById(R.id.pgrGen).getVisibility());

        // The joined name matches product 1, so the refusal comes as a dialog, and neither the
        // stub nor the file gains a row.
        AddProduct duplicate = filledAddForm("Paracetamol", "Emzor", "500mg");
        duplicate.findViewById(R.id.btnSaveProduct).performClick();
        TestServer.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Product Exists!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(3, server.table("products").size());
        assertEquals(3, Utilities.getProduct(context).size());
    }

    // 3. barcodes

    @Test
    public void aCapturedBarcodeIsSavedWithTheProductAndACodeAlreadyUsedIsRefused() throws Exception {
        AddProduct add = filledAddForm("Ibuprofen", "Mopson", "200mg");
        // A code already on product 1 is refused and the button keeps its default label. A new
        // code is shown as its value and saved with the product.
        scan(add, "6151100011111");
        assertEquals("Barcode already assigned to a product", ShadowToast.getTextOfLatestToast());
        assertEquals("Capture Barcode", text(add, R.id.captureNew));
        scan(add, "5012345678900");
        assertEquals("Value: 5012345678900", text(add, R.id.captureNew));
        add.findViewById(R.id.btnSaveProduct).performClick();
        awaitStarted(add);
        assertEquals("5012345678900", server.find("products", "ProductId", 4).get("ProductCode").getAsString());
        assertEquals("Ibuprofen Mopson 200mg", Utilities.getProduct(context, "5012345678900").name);

        // The editor makes the same check against product 2's code, then saves the new code on
        // product 3, which had none.
        EditProduct edit = openEdit("3");
        scan(edit, "6151100022222");
        assertEquals("Barcode already assigned to a product", ShadowToast.getTextOfLatestToast());
        scan(edit, "5098765432109");
        assertEquals("Value: 5098765432109", text(edit, R.id.captureNew));
        edit.findViewById(R.id.btnSave).performClick();
        awaitStarted(edit);
        assertEquals("5098765432109", server.find("products", "ProductId", 3).get("ProductCode").getAsString());
        assertEquals("Vitamin C Swiss 100mg", Utilities.getProduct(context, "5098765432109").name);
    }

    @Test
    public void aScanKeptThroughRotationIsSavedAndLeavingTheScannerLetsItScanAgain() throws Exception {
        // A scan with no code, followed by pause and resume, must leave the capture button
        // clickable for a second scan.
        ActivityController<AddProduct> screen = Robolectric.buildActivity(AddProduct.class).setup();
        scan(screen.get(), null);
        screen.pause().resume();
        assertTrue("capture stays unclickable", screen.get().findViewById(R.id.captureNew).isClickable());
        scan(screen.get(), "5012345678900");
        // recreate runs the state save and restore of a rotation, so the scanned code must come
        // back through the saved state while the text fields are typed again.
        AddProduct add = screen.recreate().get();
        type(add, R.id.edtProductName, "Ibuprofen");
        type(add, R.id.edtManu, "Mopson");
        type(add, R.id.edtWeight, "200mg");
        add.findViewById(R.id.btnSaveProduct).performClick();
        awaitStarted(add);
        assertEquals("5012345678900", server.find("products", "ProductId", 4).get("ProductCode").getAsString());
    }

    // 4. editing and deleting

    @Test
    public void editingAProductUpdatesServerAndFileAndKeepsItsBarcode() throws Exception {
        // The editor loads product 2's name and barcode from the local file. Only the weight
        // changes, and the barcode must reach both the stub and the file unchanged.
        EditProduct edit = openEdit("2");
        assertEquals("Amoxicillin Fidson 250mg", text(edit, R.id.edtProductName));
        assertEquals("6151100022222", text(edit, R.id.captureNew));
        type(edit, R.id.edtWeight, "500mg");
        edit.findViewById(R.id.btnSave).performClick();

        assertEquals(ViewProducts.class.getName(), awaitStarted(edit).getComponent().getClassName());
        assertEquals("Product Updated", ShadowToast.getTextOfLatestToast());
        JsonObject row = server.find("products", "ProductId", 2);
        assertEquals("500mg", row.get("Weight").getAsString());
        assertEquals("6151100022222", row.get("ProductCode").getAsString());
        assertEquals("500mg", Utilities.getProductById(context, "2").weight);
        assertEquals("6151100022222", Utilities.getProductById(context, "2").getSku());
    }

    /**
     * Clicks delete and presses the positive button of the AppCompat dialog it shows; the cast
     * fails if the latest dialog is of another kind.
     */
    private static void confirmDelete(EditProduct edit) {
        edit.findViewById(R.id.delete_inv).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deletingAProductRemovesItUnlessItHasInventory() throws Exception {
        // Product 9 is added to both the stub and the file and has no inventory, so it can be
        // deleted.
        JsonObject unused = new JsonObject();
        unused.addProperty("ProductId", 9);
        unused.addProperty("StoreId", 1);
        unused.addProperty("ProductName", "Zinc Tablets 20mg");
        server.table("products").add(unused);
        Utilities.addProduct(context, "9:Zinc Tablets 20mg::Zinc Co:zinc:20mg");

        EditProduct edit = openEdit("9");
        confirmDelete(edit);
        assertEquals(ViewProducts.class.getName(), awaitStarted(edit).getComponent().getClassName());
        assertEquals("Product successfully deleted", ShadowToast.getTextOfLatestToast());
        assertNull(server.find("products", "ProductId", 9));
        // After deletion getProductById still returns an object, but its name is null.
        assertNull(Utilities.getProductById(context, "9").name);

        EditProduct stocked = openEdit("1");
        confirmDelete(stocked);
        // The confirm dialog is kept so the wait can tell when a new dialog, the refusal, replaces
        // it as the latest.
        Dialog asked = ShadowDialog.getLatestDialog();
        Dialog[] refusal = new Dialog[1];
        TestServer.await(() -> (refusal[0] = ShadowDialog.getLatestDialog()) != asked);
        // Product 1 has inventory, so the refusal's title reads Cannot Delete Item, and the
        // product stays in both the stub and the file.
        assertEquals("Cannot Delete Item", ((TextView) refusal[0].findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertNotNull(server.find("products", "ProductId", 1));
        assertEquals("Paracetamol Emzor 500mg", Utilities.getProductById(context, "1").name);
    }
}
