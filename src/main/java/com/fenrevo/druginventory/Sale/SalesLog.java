/*
 * Lists sales stored on the device, newest first, in a RecyclerView, and loads older sales from
 * the server in pages of 30 as the user scrolls to the bottom. Each fetched sale and its items are
 * saved through SaleDataSource and SaleItemDataSource and appended to the shared list that the
 * adapter displays. The `loading` flag links the scroll listener to the network callbacks, so only
 * one page request is in flight at a time. Typing in the search box swaps the adapter's data for
 * matches from SaleVirtualDatabase. The menu exports the current list to CSV, and the floating
 * button leaves for QuickSale.
 */
package com.fenrevo.druginventory.Sale;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrevo.druginventory.Adapter.SalesAdapter;
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.DataSource.SaleVirtualDatabase;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.ExportDatabaseCSVTask;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("All")

public class SalesLog extends AppCompatActivity {

    /**
     * Holds the sale rows; mLayoutManager gives the visible positions used to detect the end of
     * the list.
     */
    RecyclerView listviewofsales;
    SalesAdapter salesAdapter;
    LinearLayout lntNoGoods;
    EditText edtProduct;
    InventoryDataSource inventoryDataSource;
    SaleItemDataSource saleItemDataSource;
    /**
     * The single list shared by the adapter, the paging logic and the export; server pages are
     * appended to it in place.
     */
    List<Sale> listofsales;
    SaleDataSource saleDataSource;
    SharedPreferences prefs;
    /**
     * Both ids are read from preferences and must hold integer text before a page is requested,
     * because Integer.valueOf throws NumberFormatException on null or non-numeric input.
     */
    String storeId;
    String StoreLocationId;
    ProgressBar progressBar;
    /**
     * Set to true once a page request is queued and reset in both the success and error callbacks,
     * so repeated scroll events do not queue duplicate requests.
     */
    boolean loading;
    /**
     * With a threshold of 1, loading starts only when the very last row is visible (last position
     * + 1 == item count).
     */
    private int visibleThreshold = 1;
    private int lastVisibleItem, totalItemCount;
    LinearLayoutManager mLayoutManager;

    @Override
    @SuppressLint("WrongViewCast")
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_log);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        listviewofsales = findViewById(R.id.listViewInventory);
        lntNoGoods = findViewById(R.id.lntNoGoods);
        edtProduct = findViewById(R.id.edtProduct);

        inventoryDataSource = new InventoryDataSource(this);
        saleItemDataSource = new SaleItemDataSource(this);
        edtProduct.addTextChangedListener(textWatcher);

        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, MODE_PRIVATE);
        storeId = prefs.getString("StoreId", null);
        StoreLocationId = prefs.getString("StoreLocationId", null);
        progressBar = findViewById(R.id.progressBar);
        saleDataSource = new SaleDataSource(this);
        listofsales = new ArrayList<>();
        listofsales = saleDataSource.getAllSale();
        // The empty-state view is only set here; with no local sales the paging condition below
        // never fires either, so no server page is requested from this screen.
        if(listofsales.size() < 1) {
            lntNoGoods.setVisibility(View.VISIBLE);
        } else {
            lntNoGoods.setVisibility(View.GONE);
        }

        // The comparator's parameters are named in reverse, so it returns date(second) compared
        // with date(first), which sorts in descending order, newest sale first.
        Collections.sort(listofsales, new Comparator<Sale>() {
            // Dates are parsed as day/month/year with a 0–11 hour and an AM/PM marker, the same
            // pattern getServerSales uses when it stores fetched sales.
            DateFormat f = new SimpleDateFormat("dd/MM/yyyy KK:mm a");
            public int compare(Sale rhs, Sale lhs) {
                try {
                    return f.parse(lhs.getDateCreated()).compareTo(f.parse(rhs.getDateCreated()));
                } catch (ParseException e) {
                    // A stored date that does not match the pattern stops the sort with an
                    // unchecked exception.
                    throw new IllegalArgumentException(e);
                }
            }
        });

        salesAdapter = new SalesAdapter(listofsales, this, this);
        // Stable ids depend on the adapter's getItemId to keep rows matched to their sales across
        // refreshes.
        salesAdapter.setHasStableIds(true);
        listviewofsales.setAdapter(salesAdapter);
        mLayoutManager = new LinearLayoutManager(SalesLog.this);
        listviewofsales.setLayoutManager(mLayoutManager);
        listviewofsales.setHasFixedSize(true);
        RecyclerView.ItemAnimator itemAnimator = listviewofsales.getItemAnimator();
        // Turning off change animations stops rows from flashing when notifyDataSetChanged redraws
        // them after a page loads.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listviewofsales.getContext(), mLayoutManager.getOrientation());
        listviewofsales.addItemDecoration(dividerItemDecoration);
        listviewofsales.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Runs on every scroll event, so the loading check comes first to avoid queuing a
                // second fetch.
                totalItemCount = mLayoutManager.getItemCount();
                lastVisibleItem = mLayoutManager.findLastVisibleItemPosition();
                if (!loading
                        && totalItemCount == (lastVisibleItem + visibleThreshold)) {
                    // Another page is requested only when the list holds an exact multiple of 30
                    // sales. For example, 60 sales gives page 2 and 60 in full pages, so page 3 is
                    // fetched. 45 gives page 1 and 30, which does not equal 45, so nothing is
                    // fetched because a partial page is taken as the end. 0 never fetches.
                    int salesCount = listofsales.size();
                    int page = salesCount / 30;
                    int countInFullPages = page * 30;
                    Log.d("Called", "called " + page + " " + countInFullPages);
                    if (salesCount > 0 && countInFullPages == salesCount) {
                        // When offline nothing happens and `loading` stays false, so the next
                        // scroll to the bottom tries again.
                        if (Utilities.isDeviceOnline(SalesLog.this)) {
                            progressBar.setVisibility(View.VISIBLE);
                            Log.d("Called", "called and passed");
                            getServerSales(page + 1);
                            // Set after the request is queued; the Volley callbacks run later on
                            // the main thread, so the flag is already true when they clear it.
                            loading = true;
                        }
                    }
                }
            }
        });

        // Closes this log before opening QuickSale, so going back from QuickSale does not return
        // here.
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SalesLog.this.finish();
                Utilities.StartActivity(SalesLog.this, QuickSale.class);

            }
        });
    }
    /**
     * Requests one page of sales for the stored store and location and merges the results into the
     * local database and into listofsales. A new RequestQueue is created on each call.
     */
    public void getServerSales(final int page) {

        RequestQueue queue = Volley.newRequestQueue(this);

        // The page size is fixed at 30 in the query, matching the divisor used in the scroll
        // listener to compute the next page.
        String URL_getSales = Constant.API_URL + "GetSalesByStoreIdLocationId?storeId=" + Integer.valueOf(storeId) + "&page=" + page + "&count=30&storeLocationId=" + Integer.valueOf(StoreLocationId);
        StringRequest getSalesRequest = new StringRequest(Request.Method.GET, URL_getSales, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Cleared before parsing, so a later scroll can request the next page even if this
                // response turns out to be unusable.
                loading = false;
                JSONArray salesArray = null;
                if (response != null) {
                    try {
                        // If the body is not a JSON array, salesArray stays null. The loop is
                        // skipped, but the progress bar is still hidden and the adapter refreshed.
                        salesArray = new JSONArray(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("Salget", "reponse of get Sal" + response.toString() + " "+  response.length());

                    for (int i = 0; salesArray != null && i < salesArray.length(); i++) {
                        try {
                            JSONObject object = salesArray.getJSONObject(i);
                            JSONObject saleJson = object.getJSONObject("Sale");
                            Log.d("locationget", "reponse of get Sal: " + saleJson.toString());

                            Sale sale = new Sale();
                            // A fetched sale is stored with a sync flag of 0 and marked as created
                            // online, which SalesInvoice shows with its online badge.
                            sale.setIsSynchronise(0);
                            sale.setCreated_online(1);
                            // The customer name from the server is stored in the customer id
                            // field; both customer fields are optional and left unset when absent.
                            if (saleJson.has("CustomerName"))
                                sale.setCustomerId(saleJson.getString("CustomerName"));
                            if (saleJson.has("CustomerEmail"))
                                sale.setCustomerEmail(saleJson.getString("CustomerEmail"));
                            // Quantity and server id arrive as strings and are parsed; non-numeric
                            // text throws NumberFormatException, which neither catch block
                            // handles.
                            sale.setTotalQuantity(Integer.valueOf((saleJson.getString("TotalQuantity"))));
                            sale.setTotalAmount(saleJson.getString("SalesTotal"));
                            sale.setInvoiceNo(saleJson.getString("InvoiceNo"));
                            sale.setSaleServerId(Integer.valueOf((saleJson.getString("SalesId"))));

                            String dateCreated = saleJson.getString("DateCreated");
                            // Converts the server's 24-hour ISO-style timestamp into the 12-hour
                            // AM/PM pattern that the sort comparator in onCreate parses.
                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy KK:mm a", Locale.ENGLISH);
                            Date date = inputFormat.parse(dateCreated);
                            String outputDateStr = outputFormat.format(date);
                            sale.setDateCreated(outputDateStr);
                            sale.setSoldby(saleJson.getString("SoldBy"));
                            // The local row id returned here is set on the sale and used below as
                            // the parent id of every item, which is how SalesInvoice later finds
                            // them.
                            long index = saleDataSource.createSale(sale);
                            sale.setSaleId((int) index);

                            Log.d("Salget", "reponse of get Sal Check" + index);
                            // Appended at the end without re-sorting, after the existing sales.
                            listofsales.add(sale);
                            JSONArray saleItemsJson = object.getJSONArray("SalesItem");
                            // If an item fails to parse, the loop for that sale stops, but the
                            // sale and any items already written stay stored and listed.
                            for (int j = 0; j < saleItemsJson.length(); j++) {
                                SaleItem saleItem = new SaleItem();
                                JSONObject saleItemJson = saleItemsJson.getJSONObject(j);
                                saleItem.setSaleId(index);
                                saleItem.setTax(saleItemJson.getString("Tax"));
                                saleItem.setDiscount(saleItemJson.getString("Discount"));
                                saleItem.setQuantity(saleItemJson.getString("Quantity"));
                                saleItem.setName(saleItemJson.getString("ProductName"));
                                saleItem.setPackage_type(saleItemJson.getString("PackingType"));
                                saleItem.setSold_cost(saleItemJson.getString("SellingPrice"));
                                saleItemDataSource.createSaleItem(saleItem);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs after the loop whether or not any element parsed, so new rows appear in
                    // a single refresh.
                    progressBar.setVisibility(View.GONE);
                    salesAdapter.notifyDataSetChanged();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error the flag is reset and the spinner hidden, so
                // scrolling to the end again retries the same page.
                loading = false;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Action failed, please try again", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Every request carries a JSON content type and the client id and secret headers.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;
            }
        };
        queue.add(getSalesRequest);
    }

    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

            // Each keystroke opens a SaleVirtualDatabase and runs a new match query on the whole
            // current text.
            SaleVirtualDatabase virtualDatabase = new SaleVirtualDatabase(SalesLog.this);
            List<Sale> searchList = new ArrayList<>();
            Cursor cursor = virtualDatabase.getWordMatches(edtProduct.getText().toString());

            Log.d("value", "searcher " + edtProduct.getText().toString() + cursor);

            // A null cursor restores the full list only when the box is empty; for non-empty text
            // the adapter keeps what it showed before.
            if (cursor == null) {
                if (edtProduct.getText().length() == 0) {

                    salesAdapter.setData(listofsales);
                }
            } else {

                // Columns are read by position, so the query's column order must be: id, invoice,
                // amount, quantity, date, customer, online flag.
                if (cursor.moveToFirst()) {
                    do {

                        Sale sale = new Sale();

                        sale.setSaleId(cursor.getInt(0));
                        sale.setInvoiceNo(cursor.getString(1));
                        sale.setTotalAmount(cursor.getString(2));
                        sale.setTotalQuantity(cursor.getInt(3));
                        sale.setDateCreated(cursor.getString(4));
                        sale.setCustomerId(cursor.getString(5));
                        sale.setCreated_online(cursor.getInt(6));


                        searchList.add(sale);
                    } while (cursor.moveToNext());
                    cursor.close();
                }

                // A cursor with no rows still reaches this point, so the adapter is given an empty
                // list and shows no sales.
                salesAdapter.setData(searchList);

            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);

            result = super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
                case R.id.export:
                    // With no sales the export item does nothing but still reports the click as
                    // handled.
                    if (listofsales == null || listofsales.size() == 0) {
                        // Do nothing
                    } else {
                        // Exports the full listofsales, including appended server pages, even
                        // while a search result is on screen.
                        ExportDatabaseCSVTask task = new ExportDatabaseCSVTask(SalesLog.this, listofsales,"Sales");
                        task.execute();
                    }

                    result = true;

                    break;
                default:

                    result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the menu that provides the export item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.export2, menu);
        return true;
    }
}
