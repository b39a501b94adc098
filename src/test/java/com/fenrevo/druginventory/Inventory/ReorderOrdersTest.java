/*
 * Tests the reorder screen, its order preview and the home screen's orders tab under Robolectric,
 * against a stub API server. setUp starts the server, commits store preferences and empties the
 * database. It then writes three products and stocks two of them, 50 and 10 units, each against a
 * reorder level of 10. Tests lay lists out so their rows exist, tick rows and read back text
 * columns. Stored orders are checked through the shared orders and orderItems fields. The
 * orders-tab test writes its orders directly with the order helper, not through the reorder
 * screen.
 */
package com.fenrevo.druginventory.Inventory;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.DataSource.OrderItemDatabase;
import com.fenrevo.druginventory.DataSource.OrdersDataSource;
import com.fenrevo.druginventory.DataSource.ReorderDataSource;
import com.fenrevo.druginventory.Fragment.FragmentDashboard;
import com.fenrevo.druginventory.Fragment.Order_frag;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 6, jobs 6-7: the reorder list with its order preview, and the home screen's orders tab. */
@RunWith(RobolectricTestRunner.class)
public class ReorderOrdersTest {

    /**
     * Started in setUp and stopped in tearDown, so each test gets its own stub server.
     */
    private StubServer server;
    private Context ctx;
    private OrdersDataSource orders;
    private OrderItemDatabase orderItems;

    @Before
    public void setUp() throws Exception {
        // The home screen's tiles ask the API for the store's wallet: the stub answers.
        server = TestServer.start();
        // The application context, which every data source and the product file helpers below use.
        ctx = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so account type, store and location ids are in place
        // before any activity is built.
        ctx.getSharedPreferences(Constant.PREFERENCE_NAME, 0).edit().putString("AccountType", "1")
                .putString("StoreId", "1").putString("StoreLocationId", "1").commit();
        // Every test starts from empty tables, so the counts asserted later hold only for the rows
        // made here.
        TestServer.freshDatabase();
        Utilities.addProduct(ctx, "1:Paracetamol 500mg:111:Emzor:paracetamol:500mg");
        Utilities.addProduct(ctx, "2:Amoxicillin 250mg:222:Fidson:amoxicillin:250mg");
        // This product has an empty code field and no inventory row, so it can only join the
        // reorder list by being picked.
        Utilities.addProduct(ctx, "3:Vitamin C 100mg::Swiss:ascorbic acid:100mg");
        // The second argument is the quantity (50, then 10) and the eighth is the reorder level of
        // 10.
        InventoryDataSource inventory = new InventoryDataSource(ctx);
        inventory.createInventory(1, 50, 1, 1, "200", "150", "", "10", 1, 1, 1, 1, null, "PCM-01", "Paracetamol 500mg");
        inventory.createInventory(2, 10, 1, 1, "500", "350", "", "10", 2, 2, 1, 1, null, "AMX-07", "Amoxicillin 250mg");
        // Kept as fields so the tests and the order helper read and write the same tables.
        orders = new OrdersDataSource(ctx);
        orderItems = new OrderItemDatabase(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * A ListView or RecyclerView makes child views only on layout, so the list is first measured
     * and laid out at 480 by 2000 pixels. Then the TextView with the given id is read from each
     * child, top to bottom. Only rows that fit in that height are returned.
     */
    private static List<String> column(ViewGroup list, int id) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return out;
    }

    /**
     * The row index counts laid-out children, not adapter positions, so the list must have been
     * laid out first. An empty quantity leaves the field blank.
     */
    private static void choose(ListView list, int row, String quantity) {
        View cell = list.getChildAt(row);
        ((CheckBox) cell.findViewById(R.id.chkReorder)).setChecked(true);
        ((EditText) cell.findViewById(R.id.txtQuantity)).setText(quantity);
    }

    @Test
    public void reorderListMakesAndProcessesAnOrder() throws Exception {
        // setup() runs create, start and resume, so the list adapter is filled before any lookup.
        ReorderList screen = Robolectric.buildActivity(ReorderList.class).setup().get();
        ListView rows = screen.findViewById(R.id.reorder_list);
        // Only the row at or under its reorder level is listed (10 of 10), not 50 of 10.
        assertEquals(Arrays.asList("Amoxicillin 250mg"), column(rows, R.id.txtProductName));

        AutoCompleteTextView product = screen.findViewById(R.id.edtProduct);
        // Picking a product adds its row to the list shown on screen.
        InventoryStockTest.pick(product, "Vita");
        assertEquals(Arrays.asList("Amoxicillin 250mg", "Vitamin C 100mg"), column(rows, R.id.txtProductName));
        // The picked product is on screen, but the reorder table still holds only one row until an
        // order is processed.
        assertEquals(1, new ReorderDataSource(ctx).getAllInventory().size());

        choose(rows, 0, "12");
        // The second row is ticked with no quantity, to exercise the one-unit default checked
        // below.
        choose(rows, 1, "");
        screen.findViewById(R.id.makeOrder).performClick();
        // Clicking makeOrder shows the preview as the latest dialog. The cast assumes it is an
        // AlertDialog.
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = preview.findViewById(R.id.listViewItems);
        assertEquals(Arrays.asList("Amoxicillin 250mg", "Vitamin C 100mg"), column(items, R.id.product_name));
        // The preview shows quantities as typed, so the blank one stays blank there.
        assertEquals(Arrays.asList("12", ""), column(items, R.id.product_qty));

        TextView process = preview.findViewById(R.id.btnCheckout);
        assertEquals("Process", process.getText().toString());
        process.performClick();

        // A checked row with no quantity counts as one.
        assertEquals("Succesfully processed 13 product order(s) ", ShadowToast.getTextOfLatestToast());
        // The total is 12 for the first row plus 1 for the blank row, which gives 13. Processing
        // also finishes the screen.
        assertTrue(screen.isFinishing());
        List<Sale> stored = orders.getAllOrders();
        assertEquals(1, stored.size());
        assertEquals(13, stored.get(0).totalQuantity);
        // Order items are read back by the stored sale's id, in the order the preview listed them.
        List<SaleItem> lines = orderItems.getOrderItemsById(stored.get(0).saleId);
        assertEquals(2, lines.size());
        // The inventory ids 2 and 3 match the first argument used for each product in setUp.
        assertEquals(2, lines.get(0).inventoryId);
        assertEquals("12", lines.get(0).quantity);
        assertEquals(3, lines.get(1).inventoryId);
        // Processing empties the reorder table.
        assertTrue(new ReorderDataSource(ctx).getAllInventory().isEmpty());
    }

    /** Lays the list out one row high, scrolled to a row. */
    private static void scrollTo(ListView list, int row) {
        // setSelection then a one-pixel-high layout makes only the selected row a child. After
        // scrollTo, getChildAt(0) is that row.
        list.setSelection(row);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1);
    }

    @Test
    public void aRowScrolledAwayKeepsItsCheckAndAClosedPreviewKeepsTheReorderTable() {
        // A row is put straight into the reorder table for product 3 with quantity 1, so the
        // screen opens with two rows.
        new ReorderDataSource(ctx).createInventory(3, 1, 0, 0, "", "", "", "", 0, 0);
        ReorderList screen = Robolectric.buildActivity(ReorderList.class).setup().get();
        ListView rows = screen.findViewById(R.id.reorder_list);
        scrollTo(rows, 0);
        choose(rows, 0, "12");
        // Scrolling to position 1 recycles the view of the row ticked at position 0.
        scrollTo(rows, 1);
        screen.findViewById(R.id.makeOrder).performClick();
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        // If no dialog appeared, the failure message carries the latest toast.
        assertNotNull("no order preview: " + ShadowToast.getTextOfLatestToast(), preview);
        ListView items = preview.findViewById(R.id.listViewItems);
        // Only the ticked row reaches the preview, with its quantity of 12, after its view was
        // scrolled away.
        assertEquals(Arrays.asList("Vitamin C 100mg"), column(items, R.id.product_name));
        assertEquals(Arrays.asList("12"), column(items, R.id.product_qty));

        // Cancelling the preview stores no order and leaves the seeded reorder row in place.
        preview.cancel();
        assertEquals(1, new ReorderDataSource(ctx).getAllInventory().size());
        assertTrue(orders.getAllOrders().isEmpty());
    }

    @Test
    public void makeOrderWithNothingCheckedAsksForAnItem() {
        ReorderList screen = Robolectric.buildActivity(ReorderList.class).setup().get();
        // The column result is discarded; the call only lays out the rows before the click, with
        // none ticked.
        column((ListView) screen.findViewById(R.id.reorder_list), R.id.txtProductName);
        screen.findViewById(R.id.makeOrder).performClick();
        assertEquals("Please select at least one item you wish to order for", ShadowToast.getTextOfLatestToast());
        assertTrue(orders.getAllOrders().isEmpty());
    }

    /**
     * Stores a Sale with the given date and total, then one item per (inventory id, quantity) pair
     * that follows. For example, a total of 7 with pairs 2,3 and 1,4 gives items for inventory 2
     * with quantity 3 and inventory 1 with quantity 4. The total is stored as given, not summed
     * from the pairs. Returns the new order's id.
     */
    private long order(String date, int total, int... productsAndQuantities) {
        Sale sale = new Sale();
        sale.setDateCreated(date);
        sale.setTotalQuantity(total);
        long id = orders.createOrder(sale);
        for (int i = 0; i < productsAndQuantities.length; i += 2) {
            SaleItem item = new SaleItem();
            item.saleId = id;
            item.inventoryId = productsAndQuantities[i];
            item.quantity = String.valueOf(productsAndQuantities[i + 1]);
            orderItems.createOrderItem(item);
        }
        return id;
    }

    @Test
    public void ordersTabListsOrdersAndOpensOneWithItsItems() {
        order("Mar 1, 2024", 5, 1, 5);
        // A plain AppCompatActivity hosts the dashboard fragment. commitNow attaches it at once.
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FragmentDashboard dashboard = new FragmentDashboard();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, dashboard).commitNow();
        // Idling the main looper runs posted work, so the pager's child fragments exist before the
        // search below.
        shadowOf(Looper.getMainLooper()).idle();
        Order_frag tab = null;
        // The orders tab is found among the dashboard's child fragments by type.
        for (Fragment f : dashboard.getChildFragmentManager().getFragments()) {
            if (f instanceof Order_frag) tab = (Order_frag) f;
        }
        // The same RecyclerView is read again after the reload, so the second check sees the
        // reloaded rows.
        RecyclerView rows = tab.getView().findViewById(R.id.listViewInventory);
        assertEquals(Arrays.asList("Mar 1, 2024"), column(rows, R.id.txtDate));

        // Its tab shown, the list reloads: the newest order comes first.
        order("Mar 2, 2024", 7, 2, 3, 1, 4);
        ((ViewPager) dashboard.getView().findViewById(R.id.pager)).setCurrentItem(1);
        // The page change posts its reload to the main looper; idling runs it.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("Mar 2, 2024", "Mar 1, 2024"), column(rows, R.id.txtDate));
        // The quantity column shows each order's stored total with an " Items" suffix: 7 and 5, as
        // passed to order.
        assertEquals(Arrays.asList("7 Items", "5 Items"), column(rows, R.id.txtQuantity));

        // Clicking the first row, the newest order, starts the detail screen. shadowOf captures
        // that start instead of running it.
        rows.getChildAt(0).performClick();
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(ReorderedListItems.class.getName(), next.getComponent().getClassName());
        // The detail activity is built with the captured intent, so it gets the same extras the
        // click supplied.
        ReorderedListItems info = Robolectric.buildActivity(ReorderedListItems.class, next).setup().get();
        assertEquals("Quantity: 7 Product Items(s)", ((TextView) info.findViewById(R.id.txtQuantity)).getText().toString());
        assertEquals("Date: Mar 2, 2024", ((TextView) info.findViewById(R.id.txtDate)).getText().toString());
        ListView items = info.findViewById(R.id.listViewItems);
        // Item names are looked up from inventory ids 2 and 1, and quantities 3 and 4 come in the
        // order the items were written.
        assertEquals(Arrays.asList("Amoxicillin 250mg", "Paracetamol 500mg"), column(items, R.id.product_name));
        assertEquals(Arrays.asList("3", "4"), column(items, R.id.product_qty));
    }
}
