/*
 * Synchronises a store's local inventory, sales and locations with a remote API as an Android
 * service. Each start first queues uploads for records still flagged as offline: new sales, newly
 * created inventory rows and edited inventory rows. It then runs a download chain in which each
 * step starts the next only if it succeeds: a product file, then an inventory file loaded into
 * SQLite, then store locations, then recent sales. The last step records the sync time in shared
 * preferences and stops the service. Bound clients get progress text through an optional
 * SyncInterface callback.
 */
package com.fenrevo.druginventory.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.DataSource.LocationDataSource;
import com.fenrevo.druginventory.DataSource.MySqLiteHelper;
import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.Model.SaleItem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started service that also offers a local binder. All of its state is set up in onStartCommand,
 * not onCreate, so a client that only binds finds the data sources, preferences and queue still
 * null.
 */
public class SyncService extends Service {

    /**
     * Store and location ids are kept as the strings stored in preferences. Each request body or
     * URL turns them into numbers with Integer.valueOf, so both must hold numeric text.
     */
    String storeId;
    String StoreLocationId;
    InventoryDataSource inventoryDataSource;
    LocationDataSource locationDataSource;
    RequestQueue queue;

    SaleDataSource saleDataSource;
    SaleItemDataSource saleItemDataSource;
    SharedPreferences.Editor editor;
    /**
     * Snapshots taken once per start command. The upload callbacks look items up by index in these
     * lists, so each index must still point to the same item when its response arrives.
     */
    List<Sale> offlineSales;
    List<SaleItem> offlineSalesItems;
    List<Inventory> offlineCreatedItems;
    List<Inventory> offlineUpdatedItems;
    SharedPreferences prefs;
    /**
     * Optional progress listener; every call to it is guarded by a null check, so syncing runs the
     * same with no client attached.
     */
    SyncInterface syncInterface;
    /**
     * Outcome flag shared by both download tasks. Each doInBackground writes it, and the matching
     * onPostExecute reads it on the main thread instead of using the task's return value.
     */
    boolean successful;

    /**
     * One binder instance is returned to every client that binds.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Gives in-process clients the running service itself, so they can call setCallbacks on it.
     */
    public class LocalBinder extends Binder {
        public SyncService getService() {
            return SyncService.this;
        }
    }

    /**
     * Replaces any earlier listener. Passing null turns progress reporting off.
     */
    public void setCallbacks(SyncInterface callbacks) {
        syncInterface = callbacks;
    }

    /**
     * No setup happens here; see onStartCommand.
     */
    @Override
    public void onCreate() {
        super.onCreate();

    }

    /**
     * Each start command rebuilds the data sources, request queue and offline snapshots, then
     * queues every upload and starts the download chain.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        inventoryDataSource = new InventoryDataSource(getApplicationContext());
        saleDataSource = new SaleDataSource(getApplicationContext());
        locationDataSource = new LocationDataSource(getApplicationContext());
        saleItemDataSource = new SaleItemDataSource(getApplicationContext());
        // The argument 0 selects rows not yet confirmed by the server. The response handlers later
        // set the matching flags to 1, so rows whose upload failed are picked up again on the next
        // run.
        offlineCreatedItems = inventoryDataSource.getItemsCreatedOffline(0);
        offlineUpdatedItems = inventoryDataSource.getItemsUpdatedOffline(0);
        offlineSales = saleDataSource.getOfflineCreatedSales(0);
        // The editor kept here is used by finishSync to store the sync time.
        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
        storeId = prefs.getString("StoreId", null);
        StoreLocationId = prefs.getString("StoreLocationId", null);
        // A new Volley queue is made on each start. The queue sends requests asynchronously, and
        // their listeners run on the main thread.
        queue = Volley.newRequestQueue(getApplicationContext());
        Toast.makeText(getApplicationContext(), "Syncing Started", Toast.LENGTH_SHORT).show();
        if (syncInterface != null)
            syncInterface.updateSyncStatus("Syncing Data");

        // Each sale, created item and updated item gets its own request, keyed by its index in the
        // snapshot lists.
        if (offlineSales.size() != 0) {
            for (int i = 0; i < offlineSales.size(); i++) {
                postOfflineSales(i);
            }
        }
        for (int i = 0; i < offlineCreatedItems.size(); i++) {
            postInventory(i);
        }
        for (int i = 0; i < offlineUpdatedItems.size(); i++) {
            postInventoryUpdate(i);
        }

        // The download chain starts at once. It does not wait for any of the uploads queued above
        // to get a response.
        startDownload(storeId);

        // Returns Service's default start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * First step of the download chain: fetches the store's product file in the background. The
     * task's onPostExecute continues with the inventory download.
     */
    private void startDownload(String id_store) {
        String urlPath = "http://posapi.example/products/" + id_store + ".txt";
        if (syncInterface != null)
            syncInterface.updateSyncStatus("Updating Data");
        try {
            // The catch below handles only failures to create or start the task. Errors during the
            // download are handled inside doInBackground.
            new DownloadFileAsync(syncInterface, getApplicationContext()).execute(urlPath);

        } catch (Exception e) {
            if (syncInterface != null)
                syncInterface.updateSyncStatus("Update failed");
            e.printStackTrace();
        }
    }

    /**
     * Second step: fetches the inventory file for one store location, named by both ids in the URL
     * path, and loads it into the local database.
     */
    private void startDownloadInventory(String id_location, String id_store) {
        String urlPath = "http://posapi.example/inventories/" + id_store + "/" + id_location + ".txt";
        if (syncInterface != null)
            syncInterface.updateSyncStatus("Updating Data.");
        try {
            new DownloadFileAsyncIn(syncInterface, getApplicationContext()).execute(urlPath);

        } catch (Exception e) {
            if (syncInterface != null)
                syncInterface.updateSyncStatus("Update failed");
            e.printStackTrace();
        }
    }


    /**
     * Downloads the product file to external storage, overwriting the previous copy. No parsing is
     * done here.
     */
    class DownloadFileAsync extends AsyncTask<String, Integer, Integer> {

        SyncInterface syncInterface;
        Context context;

        DownloadFileAsync(SyncInterface syncInterface, Context context) {
            this.syncInterface = syncInterface;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns null in every case. The result is passed on through the successful field
         * instead.
         */
        @Override
        protected Integer doInBackground(String... urls) {
            int count;
            InputStream input = null;
            OutputStream buffer = null;
            try {

                // The folder is created on first use; mkdirs also creates the missing parent
                // folder.
                File exportDir = new File(Environment.getExternalStorageDirectory(), "/SIMI/Product/");
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }
                File file = new File(exportDir, "product.txt");

                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                // The content length is only logged. The bytes are read through a second stream
                // opened by url.openStream below.
                int lengthOfFile = connection.getContentLength();

                Log.d("ANDRO_ASYNC", "Lenght of file Product: " + lengthOfFile);

                input = new BufferedInputStream(url.openStream());
                buffer = new FileOutputStream(file);

                byte data[] = new byte[1024];
                // Copies the stream in 1024-byte chunks until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    buffer.write(data, 0, count);
                }
                buffer.flush();
                buffer.close();
                input.close();

                // Waits about 1.5 seconds in three 500 ms sleeps, setting the flag to true after
                // each one. An interrupt skips only that iteration's assignment; later iterations
                // still set it.
                for (int i = 0; i <= 2; i++) {
                    try {
                        Thread.sleep(500);
                        successful = true;

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                // Any failure while connecting, copying or writing lands here and marks the step
                // failed, so onPostExecute stops the chain.
                successful = false;
                e.printStackTrace();
                Log.d("New Data", e.getMessage());


                // Closes whatever streams were opened before the failure. A stream that was never
                // opened is still null and is skipped.
                try {
                    {
                        if (buffer != null) {
                            buffer.flush();
                            buffer.close();
                        }
                        if (input != null)
                            input.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
            return null;
        }

        /**
         * Runs on the main thread. On success it moves to the inventory step using the ids read
         * from preferences. On failure the chain ends here and the service keeps running.
         */
        @Override
        protected void onPostExecute(Integer result) {

            if (successful) {
                startDownloadInventory(StoreLocationId, storeId);
            } else {
                if (syncInterface != null)
                    syncInterface.updateSyncStatus("Updating Failed 1");
            }
        }
    }


    /**
     * Downloads the location's inventory file, saves it to external storage and then replaces the
     * synced local inventory rows with its contents.
     */
    class DownloadFileAsyncIn extends AsyncTask<String, Integer, Integer> {

        SyncInterface syncInterface;
        Context context;

        DownloadFileAsyncIn(SyncInterface syncInterface, Context context) {
            this.syncInterface = syncInterface;
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... urls) {
            int count;
            InputStream input = null;
            OutputStream buffer = null;
            BufferedReader reader = null;
            FileInputStream fis = null;
            // The database handle comes from the shared helper singleton. It is opened before the
            // try block, so a failure to open it is not caught by the handler below.
            SQLiteDatabase db = MySqLiteHelper.getInstance(context).getWritableDatabase();
            try {

                File exportDir = new File(Environment.getExternalStorageDirectory(), "/SIMI/Inventory/");
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }
                // The file is overwritten on each run and then read back line by line, once the
                // whole download has been written.
                File file = new File(exportDir, "inventory.txt");

                URL url = new URL(urls[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                int lengthOfFile = connection.getContentLength();

                Log.d("ANDRO_ASYNC", "Lenght of file Inventory: " + lengthOfFile);

                input = new BufferedInputStream(url.openStream());
                buffer = new FileOutputStream(file);

                byte data[] = new byte[1024];
                while ((count = input.read(data)) != -1) {
                    buffer.write(data, 0, count);
                }
                buffer.flush();
                buffer.close();
                input.close();

                fis = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(fis));
                String line = null;

                // replace the posted local inventory with the downloaded list, all or nothing
                db.beginTransaction();
                // The delete runs inside the transaction, so if any later step throws, the
                // rollback in the catch block restores the deleted rows.
                inventoryDataSource.deleteSyncedInventorys();

                // Blank lines are skipped. A line is used only if splitting it yields more than
                // three fields.
                while ((line = reader.readLine()) != null) {

                    if (!line.equals("")) {
                        // each record is a colon-separated list of fields
                        String[] strings = TextUtils.split(line, ":");

                        if (strings.length > 3) {

                            // strings[1] is used both as the product lookup key and as the first
                            // integer argument. The name of the product found there is passed as
                            // the last argument.
                            Product pro = Utilities.getProductById(context, strings[1]);
                            // a row changed offline and not yet sent stays in place of the downloaded one
                            Inventory kept = inventoryDataSource.getInventoryByServerId(Integer.valueOf(strings[0]));

                            // Example: a record whose strings[0] is 57, with no local row for
                            // server id 57, is inserted. The same record is skipped if local row
                            // 57 has updatedOnline 0. Fields 0, 1, 6 and 7 must be integers, and
                            // the store and location ids come from preferences, not from the file.
                            // Field 4 is not passed on.
                            if (kept == null || kept.getUpdatedOnline() != 0)
                                inventoryDataSource.createInventory(Integer.valueOf(strings[1]), Integer.valueOf(strings[6]), Integer.valueOf(StoreLocationId), Integer.valueOf(storeId), strings[2], strings[3], "", strings[5], Integer.valueOf(strings[7]), Integer.valueOf(strings[0]), 1, 1, strings[8],strings[9],pro.name);

                        }

                    }

                }
                // Marking the transaction successful before ending it commits the delete and all
                // inserts together.
                db.setTransactionSuccessful();
                db.endTransaction();

                // The reader is closed on success too, and with it the stream it wraps.
                fis.close();
                reader.close();

                Log.d("ANDRO_ASYNC InV", "Lenght of file Inventory SUccess: " + successful);

                for (int i = 0; i <= 2; i++) {
                    try {
                        Thread.sleep(500);
                        successful = true;

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

            } catch (Exception e) {
                // Ending the transaction without marking it successful rolls back the delete and
                // any inserts already made. The inTransaction check covers failures that happen
                // before beginTransaction, such as during the download.
                successful = false;
                if (db.inTransaction())
                    db.endTransaction();
                e.printStackTrace();
                Log.d("New Data", e.getMessage());

                // Closes any of the four streams that were opened. Closing one that is already
                // closed has no effect.
                try {
                    {
                        if (buffer != null) {
                            buffer.flush();
                            buffer.close();
                        }
                        if (input != null)
                            input.close();
                        if (fis != null)
                            fis.close();
                        if (reader != null)
                            reader.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }

            }
            return null;
        }

        /**
         * On success it continues with the locations step. On failure the chain ends with
         * "Updating Failed 2".
         */
        @Override
        protected void onPostExecute(Integer result) {

            if (successful) {
                if (syncInterface != null)
                    syncInterface.updateSyncStatus("Updating Data..");
                // Uses the store id field, not a value carried by this task.
                getServerLocations(storeId);
            } else {
                if (syncInterface != null)
                    syncInterface.updateSyncStatus("Updating Failed 2");
            }
        }
    }


    /**
     * Posts one offline-created inventory row as JSON. Index i is captured so the response can be
     * matched back to the same row in offlineCreatedItems.
     */
    public void postInventory(final int i) {
        String url = Constant.API_URL + "postinventory";
        final String requestBody;

        // The body is built once, when the request is created, not when Volley sends it.
        requestBody = getOfflineInventory(i);
        StringRequest post_inventory = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                String new_status = null;

                if (response != null) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(response);
                        // If the response is not a JSON object with a Status field, the exception
                        // is only printed and new_status stays null.
                        new_status = jsonObject.getString("Status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("Done Service", "Inventory Sync response: " + response.toString());
                    // "Successful" and any status containing "Duplicate" are handled the same way:
                    // the local row is marked as created online. A row the server already holds is
                    // therefore not posted again on the next run.
                    if (new_status.equals("Successful")) {
                        inventoryDataSource.updateCreatedOnline(offlineCreatedItems.get(i).inventoryId, 1);
                        if (syncInterface != null)
                            syncInterface.updateSyncStatus("Syncing Data.");
                    } else if (new_status.contains("Duplicate")) {
                        inventoryDataSource.updateCreatedOnline(offlineCreatedItems.get(i).inventoryId, 1);
                        if (syncInterface != null)
                            syncInterface.updateSyncStatus("Syncing Data.");
                    } else {
                        Toast.makeText(getApplicationContext(), "Inventory Syncing failed", Toast.LENGTH_SHORT).show();
                        if (syncInterface != null)
                            syncInterface.updateSyncStatus("Syncing failed");
                    }

                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers network failures and non-2xx HTTP responses. The local flag is left
                // unchanged, so the row is retried later.
                Log.d("Inventory Sync Error", "Inventory error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "Syncing failed", Toast.LENGTH_SHORT).show();
                if (syncInterface != null)
                    syncInterface.updateSyncStatus("Inventory Syncing failed");

            }
        }) {
            // String.format with no arguments returns the text unchanged.
            @Override
            public String getBodyContentType() {
                return String.format("application/json; charset=utf-8");
            }

            // Every request from this service sends the same client id and secret headers
            // alongside the content type.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "CLIENT_ID_PLACEHOLDER");
                headers.put("ClientSecret", "CLIENT_SECRET_PLACEHOLDER");

                return headers;
            }

            // A null body string makes Volley send the request with no body.
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("Auth Error", "Auth error: " + uee.getMessage());
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }
        };

        // Adding to the queue only schedules the request; this method returns before any response
        // arrives.
        queue.add(post_inventory);

    }


    /**
     * Posts one offline sale, with its line items, to the sales endpoint. On a "Successful" status
     * the local sale is marked as synced.
     */
    public void postOfflineSales(final int i) {


        final String sales_requestBody;

        // Building the body also replaces the shared offlineSalesItems field with this sale's
        // items.
        sales_requestBody = getOfflineSales(i);


        String url = Constant.API_URL + "PostSalesItems";
        StringRequest create_sale = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String new_status = null;
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        new_status = jsonObject.getString("Status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        Log.d("Done Service", "Sales_reposnse: " + response);
                        // If the response could not be parsed, new_status is null here. The broad
                        // catch below turns the resulting exception into the same failure toast
                        // and status.
                        if (new_status.equals("Successful")) {
                            // The sale is found through the index captured when the request was
                            // made, so offlineSales must still hold the same list when the
                            // response arrives.
                            saleDataSource.updateSaleStatus(1, offlineSales.get(i).getSaleId());
                            if (syncInterface != null)
                                syncInterface.updateSyncStatus("Syncing Data..");
                        } else {
                            Toast.makeText(getApplicationContext(), "Posting offline sale failed: " + new_status, Toast.LENGTH_SHORT).show();
                            if (syncInterface != null)
                                syncInterface.updateSyncStatus("Sales Syncing failed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Posting offline sale failed: " + new_status, Toast.LENGTH_SHORT).show();
                        if (syncInterface != null)
                            syncInterface.updateSyncStatus("Sales Syncing failed");
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("Sales Error", "Sales Sales Sync error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "Sales Syncing failed", Toast.LENGTH_SHORT).show();
                if (syncInterface != null)
                    syncInterface.updateSyncStatus("Syncing failed");

            }
        }) {
            @Override
            public String getBodyContentType() {
                return String.format("application/json; charset=utf-8");
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "CLIENT_ID_PLACEHOLDER");
                headers.put("ClientSecret", "CLIENT_SECRET_PLACEHOLDER");

                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return sales_requestBody == null ? null : sales_requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("Auth Error", "Auth error: " + uee.getMessage());
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", sales_requestBody, "utf-8");
                    return null;
                }
            }
        };
        queue.add(create_sale);
    }


    /**
     * Sends an edited inventory row to the server with PUT. On success the local row's
     * updated-online flag is set, and the inventory download then lets the server's copy replace
     * it.
     */
    public void postInventoryUpdate(final int i) {
        String url = Constant.API_URL + "Inventories";
        final String requestBody;

        requestBody = getOfflineInventoryUpdate(i);


        StringRequest update_inventory = new StringRequest(Request.Method.PUT, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        String new_status = jsonObject.getString("Status");
                        // As with created rows, a "Duplicate" status counts as done and clears the
                        // pending update.
                        if (new_status.equals("Successful")) {
                            inventoryDataSource.updateUpdatedOnline(offlineUpdatedItems.get(i).inventoryId, 1);
                            if (syncInterface != null)
                                syncInterface.updateSyncStatus("Syncing Data...");
                        } else if (new_status.contains("Duplicate")) {
                            inventoryDataSource.updateUpdatedOnline(offlineUpdatedItems.get(i).inventoryId, 1);
                            if (syncInterface != null)
                                syncInterface.updateSyncStatus("Syncing Data...");
                        } else {
                            if (syncInterface != null)
                                syncInterface.updateSyncStatus("Inventory Syncing failed");
                            Toast.makeText(getApplicationContext(), "Syncing failed", Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d("Done Service", "Inventory Sync response: " + response.toString());

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Inventory Sync Error", "Inventory Update error: " + error.getMessage());
                Toast.makeText(getApplicationContext(), "Inventory Syncing failed", Toast.LENGTH_SHORT).show();
                if (syncInterface != null)
                    syncInterface.updateSyncStatus("Syncing failed");

            }
        }) {
            @Override
            public String getBodyContentType() {
                return String.format("application/json; charset=utf-8");
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "CLIENT_ID_PLACEHOLDER");
                headers.put("ClientSecret", "CLIENT_SECRET_PLACEHOLDER");

                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return requestBody == null ? null : requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("Auth Error", "Auth error: " + uee.getMessage());
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    return null;
                }
            }


        };

        queue.add(update_inventory);
    }


    /**
     * Serialises created-inventory row i for the create endpoint. If a put fails, the exception is
     * printed and the JSON built so far is still returned.
     */
    public String getOfflineInventory(int i) {

        JSONObject body = new JSONObject();

        Inventory inventory = offlineCreatedItems.get(i);
        try {
            body.put("ProductId", inventory.getProductId());
            body.put("SellingPrice", inventory.getSellingPrice());
            body.put("CostPrice", inventory.getCostPrice());
            body.put("ReorderLevel", inventory.getReorderLevel());
            body.put("Quantity", inventory.getQuantity());
            // The server field PackingType is filled from the local packet type.
            body.put("PackingType", inventory.getPacketType());
            // The store and location come from preferences, not from the inventory row, so rows
            // are always posted under the current store settings.
            body.put("StoreId", Integer.valueOf(storeId));
            body.put("StoreLocationId", Integer.valueOf(StoreLocationId));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return body.toString();

    }

    /**
     * Builds the sale-upload body: an object with "Sale" (header fields), "StoreName" (the
     * location name from preferences) and "SalesItem" (one entry per line item).
     */
    public String getOfflineSales(int i) {

        JSONObject body = new JSONObject();

        JSONObject salesObj = new JSONObject();
        JSONArray salesItems = new JSONArray();
        String storeLocationName = prefs.getString("StoreLocationName", null);

        Sale sale = offlineSales.get(i);

        // Reads the line items for this sale's local id from the database.
        offlineSalesItems = saleItemDataSource.getSaleItemsById(sale.saleId);


        try {

            salesObj.put("SalesId", sale.saleId);
            salesObj.put("InvoiceNo", sale.invoiceNo);
            salesObj.put("SalesTotal", sale.getTotalAmount());
            salesObj.put("SoldBy", sale.soldby);
            String dateCreated = sale.getDateCreated();

            // Converts the stored display date into the server's timestamp format. Example: a time
            // stored as "02:30 PM" (KK is the 0 to 11 hour) is sent as "14:30:00.000". The input
            // format uses the device's default locale to read the AM/PM marker.
            DateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
            DateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy KK:mm a");
            // If the stored date does not match the input pattern, the ParseException skips
            // everything after this point. The body is then returned without Sale, StoreName or
            // SalesItem.
            java.util.Date date = inputFormat.parse(dateCreated);
            String outputDateStr = outputFormat.format(date);
            salesObj.put("DateCreated", outputDateStr);
            salesObj.put("StoreId", Integer.valueOf(storeId));
            salesObj.put("StoreLocationId", Integer.valueOf(StoreLocationId));
            // The customer id is sent as the customer name. When it is null, a fixed text is sent
            // instead and no email field is added.
            if (sale.getCustomerId() != null) {
                salesObj.put("CustomerName", sale.getCustomerId());
                salesObj.put("CustomerEmail", sale.getCustomerEmail());
            } else {
                salesObj.put("CustomerName", "Not Availablle");
            }


            body.put("Sale", salesObj);
            body.put("StoreName", storeLocationName);


            for (SaleItem saleItem : offlineSalesItems) {

                JSONObject item = new JSONObject();
                // Each item references the server-side inventory id, so the server can match items
                // to its own inventory rows.
                item.put("InventoryId", Integer.valueOf(saleItem.getServerInventoryId()));
                item.put("Quantity", Integer.valueOf(saleItem.getQuantity()));
                item.put("Tax", Double.valueOf(saleItem.getTax()));

                // A missing or empty discount is sent as 0.0. Otherwise the string is parsed, so
                // "2.5" is sent as 2.5.
                Double discount_value;
                if (saleItem.getDiscount() == null || saleItem.getDiscount().equals("")) {
                    discount_value = 0.0;
                } else {
                    discount_value = Double.valueOf(saleItem.getDiscount());
                }

                item.put("Discount", discount_value);

                salesItems.put(item);
            }
            // The items array is attached only after every item has been added, so an error in one
            // item leaves the array out of the body.
            body.put("SalesItem", salesItems);


        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return body.toString();

    }


    /**
     * Serialises edited row i for the update endpoint. It is keyed by the row's server id
     * (ServerId) rather than its local id, and carries only prices, reorder level and quantity.
     */
    public String getOfflineInventoryUpdate(int i) {

        Inventory inventory = offlineUpdatedItems.get(i);

        JSONObject body = new JSONObject();
        try {
            body.put("InventoryId", inventory.ServerId);
            body.put("SellingPrice", inventory.getSellingPrice());
            body.put("CostPrice", inventory.getCostPrice());
            body.put("ReorderLevel", inventory.getReorderLevel());
            body.put("Quantity", inventory.getQuantity());
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return body.toString();

    }


    /**
     * Third step: reloads the store's locations and then starts the sales step. It always returns
     * true; that value only means the request was queued.
     */
    public boolean getServerLocations(String id) {

        // Integer.valueOf here checks that the id is numeric before it goes into the query string.
        String URL_getlocation = Constant.API_URL + "GetStoreLocationsByStoreId?storeId=" + Integer.valueOf(id);
        StringRequest get_location = new StringRequest(Request.Method.GET, URL_getlocation, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (response != null) {

                    Log.d("locationget", "reponse of get loc" + response.toString());

                    JSONArray locations = null;

                    try {

                        // A body that is not a JSON array ends the chain here, before the local
                        // locations are deleted, so the existing ones stay.
                        locations = new JSONArray(response);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Location Update failed", Toast.LENGTH_SHORT).show();
                        if (syncInterface != null)
                            syncInterface.updateSyncStatus("Update failed");
                        return;
                    }

                    // delete all local location records before reloading
                    locationDataSource.deleteAllLocations();

                    // Each location is created from its Name, Address and StoreLocationId. An
                    // element missing one of these is skipped, and the others are still saved.
                    for (int i = 0; i < locations.length(); i++) {
                        try {

                            JSONObject obj = locations.getJSONObject(i);
                            locationDataSource.createLocation(obj.getString("Name"), obj.getString("Address"), obj.getString("StoreLocationId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The sales step runs even when the response body was null. Only a parse error or
                // a network error stops the chain.
                if (syncInterface != null)
                    syncInterface.updateSyncStatus("Updating Data...");

                getServerSales(storeId, StoreLocationId);

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(getApplicationContext(), "Location Update failed", Toast.LENGTH_SHORT).show();
                if (syncInterface != null)
                    syncInterface.updateSyncStatus("Update failed");

                Log.e("get_location Error", "getloc error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "CLIENT_ID_PLACEHOLDER");
                headers.put("ClientSecret", "CLIENT_SECRET_PLACEHOLDER");

                return headers;
            }
        };

        queue.add(get_location);

        return true;
    }

    /**
     * Last step: replaces the local synced sales with the server's most recent ones for this store
     * location, then ends the sync.
     */
    public void getServerSales(String id_store, String id_location) {

        // The query asks for page 1 with a count of 30, so at most one page of up to 30 sales is
        // requested on each run.
        String URL_getSales = Constant.API_URL + "GetSalesByStoreIdLocationId?storeId=" + Integer.valueOf(id_store)+"&page=1&count=30&storeLocationId="+Integer.valueOf(id_location);
        StringRequest get_sales = new StringRequest(Request.Method.GET, URL_getSales, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (response != null) {

                    JSONArray sales = null;

                    try {

                        sales = new JSONArray(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "Sales Update failed", Toast.LENGTH_SHORT).show();
                        if (syncInterface != null)
                            syncInterface.updateSyncStatus("Update failed");
                        return;
                    }

                    // delete the local sales already posted, and their items, before reloading
                    for (Sale posted : saleDataSource.getOfflineCreatedSales(1)) {
                        saleItemDataSource.deleteEntries(posted.getSaleId());
                        saleDataSource.deleteEntry(posted.getSaleId());
                    }

                    Log.d("Salget", "reponse of get Sal" + response.toString() + " "+ response.length());

                    // Each sale is read in its own try block, so a bad record skips only that
                    // sale. If the error comes after createSale, that sale stays saved with the
                    // items read so far.
                    for (int i = 0; i < sales.length(); i++) {
                        try {

                            JSONObject object = sales.getJSONObject(i);
                            JSONObject saleJson = object.getJSONObject("Sale");


                            Log.d("locationget", "reponse of get Sal: " + saleJson.toString());


                            // Downloaded sales are marked as synchronised and created online at
                            // creation time.
                            Sale sale = new Sale();

                            sale.setIsSynchronise(1);
                            sale.created_online=1;

                            if (saleJson.has("CustomerName"))
                                sale.setCustomerId(saleJson.getString("CustomerName").trim());

                            if (saleJson.has("CustomerEmail"))
                                sale.setCustomerEmail(saleJson.getString("CustomerEmail").trim());

                            // TotalQuantity and SalesId are read as strings and parsed, so the
                            // record must hold numeric text for both.
                            sale.setTotalQuantity(Integer.valueOf(saleJson.getString("TotalQuantity")));
                            sale.totalAmount= saleJson.getString("SalesTotal");
                            sale.setInvoiceNo(saleJson.getString("InvoiceNo"));
                            sale.setSaleServerId(Integer.valueOf(saleJson.getString("SalesId")));

                            String dateCreated = saleJson.getString("DateCreated");

                            // The reverse of the upload conversion: a server time of "14:30:00" is
                            // stored as "02:30 PM". parse reads only the start of the text, so any
                            // fractional seconds after the pattern are ignored. The English locale
                            // fixes the AM/PM marker.
                            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH);
                            SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy KK:mm a", Locale.ENGLISH);
                            java.util.Date date = inputFormat.parse(dateCreated);
                            String outputDateStr = outputFormat.format(date);

                            sale.setDateCreated(outputDateStr);
                            sale.setSoldby(saleJson.getString("SoldBy"));

                            // The local id returned here links the sale items below to this sale,
                            // instead of the server's SalesId.
                            long saleId = saleDataSource.createSale(sale);


                            Log.d("Salget", "reponse of get Sal Check" + saleId);

                            JSONArray itemsJson = object.getJSONArray("SalesItem");


                            for (int j=0; j< itemsJson.length(); j++) {
                                SaleItem saleItem = new SaleItem();

                                JSONObject itemJson = itemsJson.getJSONObject(j);

                                // Item fields are stored as the server's strings, without number
                                // parsing.
                                saleItem.setSaleId(saleId);
                                saleItem.setTax(itemJson.getString("Tax"));
                                saleItem.setDiscount(itemJson.getString("Discount"));
                                saleItem.setQuantity(itemJson.getString("Quantity"));
                                saleItem.setName(itemJson.getString("ProductName"));
                                saleItem.setPackage_type(itemJson.getString("PackingType"));
                                saleItem.setSold_cost(itemJson.getString("SellingPrice"));

                                saleItemDataSource.createSaleItem(saleItem);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    // The listener is told the update is complete, then the toast and finishSync
                    // follow, even when the body was null.
                    if (syncInterface != null)
                        syncInterface.updateSyncStatus("Update Complete");

                }
                Toast.makeText(getApplicationContext(), "Update Successful", Toast.LENGTH_SHORT).show();
                finishSync();


            }
        }, new Response.ErrorListener() {
            // A network failure here leaves the service running and Sync_date unchanged, because
            // finishSync is only reached from the success listener.
            @Override
            public void onErrorResponse(VolleyError error) {

                Toast.makeText(getApplicationContext(), "Sales Update failed", Toast.LENGTH_SHORT).show();
                if (syncInterface != null)
                    syncInterface.updateSyncStatus("Update failed");

                Log.e("get_Sal Error", "getSal error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "CLIENT_ID_PLACEHOLDER");
                headers.put("ClientSecret", "CLIENT_SECRET_PLACEHOLDER");

                return headers;
            }
        };

        queue.add(get_sales);

    }

    /**
     * Records when the whole download chain succeeded, then stops the service. Upload requests
     * still in the queue are not awaited first.
     */
    public void finishSync() {
        Date c = Calendar.getInstance().getTime();
        // Uses the same pattern as stored sale dates, so the saved time reads like "03:05 PM" with
        // a 0 to 11 hour. No locale is given, so the device default locale applies.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy KK:mm a");
        String formattedDate = df.format(c);
        editor.putString("Sync_date", formattedDate);
        // commit writes synchronously, so the sync time is stored before stopSelf runs.
        editor.commit();
        stopSelf();
    }



}
