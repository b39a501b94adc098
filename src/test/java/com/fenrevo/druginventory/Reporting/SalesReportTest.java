/*
 * Robolectric tests for the SalesReport screen. setUp saves store 41 and location 42 to the app
 * preferences, and fill seeds the stub server with stock and sales around today's date. The tests
 * check the five figures on the screen, the switches that swap each table for a bar chart, the
 * retry buttons when a request fails, and that Volley's dispatcher threads stop when the screen is
 * destroyed. Loads are asynchronous, so openLoaded and TestServer.await poll the views before
 * anything is asserted.
 */
package com.fenrevo.druginventory.Reporting;

import android.content.Context;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.TestServer;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SalesReportTest {
    /**
     * Ids are strings because they are stored in preferences and in the stub rows as strings.
     */
    private static final String STORE = "41", LOCATION = "42";
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // The report reads these ids to choose which rows count; sale 904 at location 43 shows the
        // filter.
        RuntimeEnvironment.getApplication().getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE).edit()
                .putString("StoreId", STORE).putString("StoreLocationId", LOCATION).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Today's sale, one earlier this month, one last year and one at another location; two batches in stock. */
    private void fill(StubServer s) {
        Calendar now = Calendar.getInstance();
        // Local time with no zone, matching the DateCreated strings in the sales table.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String today = format.format(now.getTime());
        Calendar earlier = (Calendar) now.clone();
        // Day 1 of this month, or day 2 when today is the 1st, so the sale is in this month but
        // never today.
        earlier.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
        Calendar lastYear = (Calendar) now.clone();
        lastYear.add(Calendar.YEAR, -1);
        // Worth uses cost and profit uses the margin: 10 × 400 + 5 × 200 = 5000 worth, and 10 ×
        // (600 − 400) + 5 × (300 − 200) = 2500 profit.
        s.table("inventory").add(row("InventoryId", 501, "ProductId", 7, "StoreId", STORE, "StoreLocationId", LOCATION,
                "SellingPrice", "600", "CostPrice", "400", "Quantity", 10));
        s.table("inventory").add(row("InventoryId", 502, "ProductId", 8, "StoreId", STORE, "StoreLocationId", LOCATION,
                "SellingPrice", "300", "CostPrice", "200", "Quantity", 5));
        // Today: one sale of 2 + 1 = 3 items for 1500, with profit 2 × (600 − 400) + 1 × (300 −
        // 200) = 500.
        sale(s, 901, LOCATION, today, 1500, item(501, 2, 600), item(502, 1, 300));
        sale(s, 902, LOCATION, format.format(earlier.getTime()), 500, item(501, 1, 500));
        // Dated a year back, so it counts in no period; the yearly bar stays at 2 sales.
        sale(s, 903, LOCATION, format.format(lastYear.getTime()), 700, item(501, 1, 700));
        // Location 43 is not the saved location, so this sale is left out of every figure.
        sale(s, 904, "43", today, 900, item(501, 1, 900));
    }

    private static void sale(StubServer s, int id, String location, String date, double total, JsonObject... items) {
        // Sale header row; items link to it by SalesId.
        s.table("sales").add(row("SalesId", id, "StoreId", STORE, "StoreLocationId", location, "DateCreated", date, "SalesTotal", total));
        for (JsonObject item : items) {
            // Mutates the item object passed in, linking it to this sale.
            item.addProperty("SalesId", id);
            s.table("saleItems").add(item);
        }
    }

    private static JsonObject item(int inventoryId, int quantity, double price) {
        return row("InventoryId", inventoryId, "Quantity", quantity, "SellingPrice", price, "Discount", 0);
    }

    private static JsonObject row(Object... fields) {
        JsonObject o = new JsonObject();
        // Alternating name/value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            Object v = fields[i + 1];
            // Numbers stay JSON numbers; any other value is cast to String, so other types throw
            // ClassCastException.
            if (v instanceof Number) o.addProperty((String) fields[i], (Number) v);
            else o.addProperty((String) fields[i], (String) v);
        }
        return o;
    }

    private static String text(SalesReport report, int id) {
        return ((TextView) report.findViewById(id)).getText().toString();
    }

    private static boolean shown(SalesReport report, int id) {
        return report.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static SalesReport openLoaded() throws Exception {
        SalesReport report = Robolectric.buildActivity(SalesReport.class).setup().get();
        // The product count fills last among the waited conditions, so an empty text means still
        // loading.
        TestServer.await(() -> shown(report, R.id.tableOne) && shown(report, R.id.tableTwo) && shown(report, R.id.tableThree)
                && shown(report, R.id.tableFour) && text(report, R.id.totalItems).length() > 0);
        return report;
    }

    @Test
    public void openingTheReportFillsTheFiveFiguresFromTheServer() throws Exception {
        fill(server);
        SalesReport report = openLoaded();

        // Sale 901 only: 1 sale with 2 + 1 items. Adding 902 in the same month gives 2 sales and 4
        // items.
        assertEquals("1 Sales (3 Items)", text(report, R.id.totalsalestoday));
        assertEquals("2 Sales (4 Items)", text(report, R.id.totalsalesweek));
        assertEquals("2 Sales (4 Items)", text(report, R.id.totalsalesmonth));
        assertEquals("₦1500.00", text(report, R.id.totalmoneytoday));
        // 1500 today plus 500 from sale 902 gives 2000.
        assertEquals("₦2000.00", text(report, R.id.totalmoneyweek));
        assertEquals("₦500.00", text(report, R.id.totalprofittoday));
        // 500 today plus 1 × (500 − 400) from sale 902 gives 600.
        assertEquals("₦600.00", text(report, R.id.totalprofitmonth));
        assertEquals("₦5000.00", text(report, R.id.totalinventoryworth));
        assertEquals("₦2500.00", text(report, R.id.totalinventoryprofit));
        assertEquals("2 Products Available", text(report, R.id.totalItems));
    }

    @Test
    public void aLocationWithNoSalesOrStockShowsZeros() throws Exception {
        // No fill, so every table is empty and each figure falls back to zero.
        SalesReport report = openLoaded();

        assertEquals("0 Sales (0 Items)", text(report, R.id.totalsalesmonth));
        assertEquals("₦0.00", text(report, R.id.totalmoneymonth));
        assertEquals("₦0.00", text(report, R.id.totalinventoryworth));
        assertEquals("0 Products Available", text(report, R.id.totalItems));
    }

    @Test
    public void eachSwitchTradesItsTableForABarChartOfTheSameFigures() throws Exception {
        fill(server);
        SalesReport report = openLoaded();
        int[][] sections = {
                {R.id.simpleSwitch, R.id.tableOne, R.id.Chartone, R.id.bar_chart},
                {R.id.simpleSwitch2, R.id.tableTwo, R.id.ChartTwo, R.id.bar_chart1},
                {R.id.simpleSwitch3, R.id.tableThree, R.id.ChartThree, R.id.bar_chart2},
                {R.id.simpleSwitch4, R.id.tableFour, R.id.ChartFour, R.id.bar_chart3}};
        // Expected bar heights per section: counts 1, 2, 2; money 1500, 2000, 2000; profit 500,
        // 600, 600; stock 5000 worth and 2500 profit.
        float[][] bars = {{1, 2, 2}, {1500, 2000, 2000}, {500, 600, 600}, {5000, 2500}};
        String[][] labels = {{"Today", "This Month", "This Year"}, {"Today", "This Month", "This Year"},
                {"Today", "This Month", "This Year"}, {"Worth", "Profit"}};

        for (int i = 0; i < sections.length; i++) {
            Switch toggle = report.findViewById(sections[i][0]);
            // Checking a switch hides its table and shows its chart.
            toggle.setChecked(true);
            assertEquals(View.GONE, report.findViewById(sections[i][1]).getVisibility());
            assertEquals(View.VISIBLE, report.findViewById(sections[i][2]).getVisibility());
            BarChart chart = report.findViewById(sections[i][3]);
            List<BarEntry> entries = chart.getData().getDataSet().getValues();
            List<String> shownLabels = new ArrayList<>();
            for (int b = 0; b < entries.size(); b++) {
                assertEquals(bars[i][b], entries.get(b).getY(), 0.001);
                // The label comes from the x-axis formatter for the entry's x value, so the labels
                // are checked in bar order.
                shownLabels.add(chart.getXAxis().label(entries.get(b).getX()));
            }
            assertEquals(java.util.Arrays.asList(labels[i]), shownLabels);

            toggle.setChecked(false);
            assertEquals(View.VISIBLE, report.findViewById(sections[i][1]).getVisibility());
            assertEquals(View.GONE, report.findViewById(sections[i][2]).getVisibility());
        }
    }

    @Test
    public void aBodyThatIsNotJsonShowsTheRetry() throws Exception {
        // Every GET under /api/html/ answers with HTML instead of JSON.
        server.route("GET", "/api/html/", r -> StubServer.Response.text("<html>Service Unavailable</html>"));
        // Points the app's base URL at that route, so every figure's reply fails to parse.
        Constant.API_URL = server.apiUrl() + "html/";
        SalesReport report = Robolectric.buildActivity(SalesReport.class).setup().get();
        TestServer.await(() -> shown(report, R.id.btnRetry) && shown(report, R.id.btnRetry2)
                && shown(report, R.id.btnRetry3) && shown(report, R.id.btnRetry4));
        // After the parse failure the progress bar is hidden, leaving only the retry.
        assertEquals(View.GONE, report.findViewById(R.id.pgrGen4).getVisibility());
    }

    @Test
    public void closingTheReportStopsItsRequestThreads() throws Exception {
        // Dispatcher threads already running, so the check is relative.
        long before = dispatchers();
        ActivityController<SalesReport> report = Robolectric.buildActivity(SalesReport.class).setup();
        TestServer.await(() -> shown(report.get(), R.id.tableFour));
        // Drives the full lifecycle to destroy, where the request queue should stop.
        report.pause().stop().destroy();
        // Passes once the count falls back to the baseline.
        TestServer.await(() -> dispatchers() <= before);
    }

    /** Live request dispatcher threads of all request queues. */
    public static long dispatchers() {
        // Volley's NetworkDispatcher and CacheDispatcher are Thread subclasses, so this counts
        // every live one in the JVM, whatever queue started it.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof NetworkDispatcher || t instanceof CacheDispatcher).count();
    }

    @Test
    public void aFigureThatFailsShowsItsRetryAndRetryingLoadsIt() throws Exception {
        // Stopping the server first makes every request fail.
        server.stop();
        SalesReport report = Robolectric.buildActivity(SalesReport.class).setup().get();
        int[] retries = {R.id.btnRetry, R.id.btnRetry2, R.id.btnRetry3, R.id.btnRetry4};
        TestServer.await(() -> shown(report, R.id.btnRetry) && shown(report, R.id.btnRetry2)
                && shown(report, R.id.btnRetry3) && shown(report, R.id.btnRetry4));
        assertEquals(View.GONE, report.findViewById(R.id.pgrGen).getVisibility());
        // The product count shows a failure message in its text view instead of a number.
        assertEquals("Unable to load Product Count", text(report, R.id.totalItems));

        // A new server filled with data; each retry must load from it.
        server = TestServer.start();
        fill(server);
        // Each retry reloads only its own figure, so all four are clicked.
        for (int retry : retries) report.findViewById(retry).performClick();
        TestServer.await(() -> shown(report, R.id.tableOne) && shown(report, R.id.tableTwo)
                && shown(report, R.id.tableThree) && shown(report, R.id.tableFour));
        assertEquals(View.GONE, report.findViewById(R.id.btnRetry).getVisibility());
        assertEquals("2 Sales (4 Items)", text(report, R.id.totalsalesweek));
        assertEquals("₦2000.00", text(report, R.id.totalmoneyweek));
        assertEquals("₦600.00", text(report, R.id.totalprofitweek));
        assertEquals("₦5000.00", text(report, R.id.totalinventoryworth));
    }
}
