/*
 * Drives the sales-log screen under Robolectric against a local stub server. Each test seeds sales
 * through SaleDataSource, builds SalesLog, and checks what its RecyclerView shows and which
 * activities its taps start. The first test walks one whole session in order: listing, opening an
 * invoice, searching, exporting, paging in older sales from the server, then leaving for a new
 * sale. Later steps rely on the state the earlier ones left. The second test checks that sales on
 * the same date are ordered by clock time, not by text.
 */
package com.fenrevo.druginventory.Sale;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import stubserver.StubServer;

import static com.fenrevo.druginventory.Sale.QuickSaleTest.idle;
import static com.fenrevo.druginventory.Sale.SaleFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SalesLogTest {
    /**
     * Comes from SaleFixture.store() for each test, and every data source here is built on it so
     * they all read one store.
     */
    private Context ctx;
    /**
     * Started before and stopped after each test, so the paging request and the export in one test
     * never see rows added by another.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        ctx = SaleFixture.store();
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        // Runs even when an assertion fails mid-test, so the stub's port is always released.
        server.stop();
    }

    /** One sale a day in November, as the till stored them. */
    private void thirtySales() {
        SaleDataSource sales = new SaleDataSource(ctx);
        // Exactly thirty rows, days 1 to 30, with the day zero-padded into a six-digit invoice
        // number (day 7 gives IKE000007). Thirty is what fills the first page, which the load-more
        // step later depends on.
        for (int day = 1; day <= 30; day++) {
            Sale sale = new Sale();
            sale.invoiceNo = String.format("IKE%06d", day);
            sale.totalAmount = "200.0";
            sale.totalQuantity = 1;
            sale.dateCreated = String.format("%02d/11/2026 10:00 AM", day);
            sale.soldby = "Ada Obi";
            sale.created_online = 1;
            sales.createSale(sale);
        }
    }

    @Test
    public void browseSearchExportAndLoadOlderSales() throws Exception {
        thirtySales();
        // setup() takes the activity through create, start and resume, so the adapter is already
        // filled when the list is read.
        SalesLog screen = Robolectric.buildActivity(SalesLog.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.listViewInventory);
        // idle() lets posted main-thread work finish before rows are counted or read.
        idle();
        assertEquals(30, list.getAdapter().getItemCount());
        // Newest first: the day-30 sale sits at position 0, so position 1 is day 29.
        assertEquals("30/11/2026", text(list.getChildAt(0), R.id.product_day));
        assertEquals("Invoice No: IKE000030", text(list.getChildAt(0), R.id.product_inv));

        list.getChildAt(1).performClick();
        Intent invoice = shadowOf(screen).getNextStartedActivity();
        assertEquals(SalesInvoice.class.getName(), invoice.getComponent().getClassName());
        assertEquals("IKE000029", invoice.getStringExtra("invoice"));

        // The search index fills in the background on first use; the user types again.
        EditText search = screen.findViewById(R.id.edtProduct);
        // The query is set again on every poll because the first attempt can run before the index
        // exists. The wait ends once the filter leaves exactly one row.
        TestServer.await(() -> {
            search.setText("15/11/2026");
            return list.getAdapter().getItemCount() == 1;
        });
        idle();
        assertEquals("Invoice No: IKE000015", text(list.getChildAt(0), R.id.product_inv));
        // An empty query must restore all thirty rows, not leave the last filtered set.
        search.setText("");
        idle();
        assertEquals(30, list.getAdapter().getItemCount());

        // Export writes a file under SIMI/Sales on external storage and then starts a chooser. The
        // wait polls until any activity is queued, since the work finishes off the main thread.
        shadowOf(screen).clickMenuItem(R.id.export);
        TestServer.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(screen).getNextStartedActivity().getAction());
        File[] exported = new File(android.os.Environment.getExternalStorageDirectory(), "SIMI/Sales").listFiles();
        // Exactly one file is expected after the single export.
        assertEquals(1, exported.length);

        // Thirty sales fill the first page: scrolled to the end, the next page comes from the server
        // (the store's two oldest sales there).
        for (int n = 0; n < 30; n++) {
            // Thirty server rows go into the stub's sales table. The later count of 32 (30 local
            // plus 2) pins how many of them end up stored.
            JsonObject sale = new JsonObject();
            sale.addProperty("SalesId", 100 + n);
            sale.addProperty("InvoiceNo", "SRV" + n);
            sale.addProperty("SoldBy", "Ada Obi");
            sale.addProperty("SalesTotal", 100.0);
            sale.addProperty("DateCreated", "2025-01-01T09:00:00");
            sale.addProperty("StoreId", 1);
            sale.addProperty("StoreLocationId", 1);
            server.table("sales").add(sale);
        }
        // Scrolling to the last index of the full first page is what triggers the next page
        // request.
        list.scrollToPosition(29);
        TestServer.await(() -> list.getAdapter().getItemCount() == 32);
        // The test relies on index 31 of getAllSale() being the same sale as list position 31,
        // which it later taps.
        List<Sale> stored = new SaleDataSource(ctx).getAllSale();
        assertEquals(32, stored.size());
        Sale older = stored.get(31);
        assertEquals("Ada Obi", older.soldby);
        // Each fetched sale must also bring its two sale items into SaleItemDataSource, keyed by
        // the local saleId.
        assertEquals(2, new SaleItemDataSource(ctx).getSaleItemsById(older.saleId).size());
        // A fetched sale opens its own invoice.
        list.scrollToPosition(31);
        idle();
        // findViewHolderForAdapterPosition returns only laid-out rows, hence the scroll and idle
        // before it.
        list.findViewHolderForAdapterPosition(31).itemView.performClick();
        assertEquals(older.saleId, shadowOf(screen).getNextStartedActivity().getIntExtra("salesid", 0));

        // The floating button both finishes the log and starts QuickSale.
        screen.findViewById(R.id.fab).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(QuickSale.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anAfternoonSaleComesBeforeThatMorningsSale() throws Exception {
        // The invoice number is set to the time string so the row text shows which sale came
        // first. Compared as plain strings in descending order, "09:30 AM" would sort ahead of
        // "02:15 PM", so the expected order holds only if the AM/PM time is read as a clock time.
        for (String time : new String[]{"09:30 AM", "02:15 PM"}) {
            Sale sale = new Sale();
            sale.invoiceNo = time;
            sale.totalAmount = "200.0";
            sale.dateCreated = "01/12/2026 " + time;
            new SaleDataSource(ctx).createSale(sale);
        }
        SalesLog screen = Robolectric.buildActivity(SalesLog.class).setup().get();
        idle();
        RecyclerView list = screen.findViewById(R.id.listViewInventory);
        // Position 0 must be the 14:15 sale even though the morning one was inserted first.
        assertEquals("Invoice No: 02:15 PM", text(list.getChildAt(0), R.id.product_inv));
    }
}
