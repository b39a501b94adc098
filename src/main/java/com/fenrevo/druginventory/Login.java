/*
 * Logs a store user in against the server, then loads that store's data onto the device in a fixed
 * chain before opening MasterActivity. Tapping the login button validates the form, checks the
 * device is online and posts the credentials with the Firebase token. When the reply's Value is 1,
 * the store and location ids and profile fields are saved to shared preferences. Two background
 * tasks then download product and inventory files, and the inventory rows are parsed into the
 * local database. Three GET requests for locations, users and recent sales follow, each started
 * from the previous step's success handler. The fields StoreId, StoreLocationId, successfull and
 * queue carry state between steps, and showProgress mirrors the current stage on the login button.
 */
package com.fenrevo.druginventory;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.DataSource.LocationDataSource;
import com.fenrevo.druginventory.DataSource.OrderItemDatabase;
import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.DataSource.UserDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.EmailValidator;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.Registration.Register;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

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
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity implements View.OnClickListener {
    Button loginBtn;

    private EditText password, email;
    LinearLayout loginLayout;
    /**
     * Opened once in onCreate; every value saved during the chain goes through this one editor and
     * is written with commit().
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    CheckBox remember_me;

    /**
     * Filled from the login reply and read by every later download and request; they stay null
     * until a login succeeds, so the chain must start from posLogin.
     */
    String StoreId, StoreLocationId;
    LocationDataSource locationDataSource;
    SaleDataSource saleDataSource;
    SaleItemDataSource saleItemDataSource;
    UserDataSource userDataSource;

    TextView createAccount, forgot_password;
    InventoryDataSource inventoryDataSource;
    /**
     * Shared result flag of the two download tasks: written in doInBackground and read in
     * onPostExecute, which AsyncTask runs on the main thread after the background work ends. The
     * inventory task only starts after the product task has finished, so they never write it at
     * the same time.
     */
    boolean successfull;
    /**
     * Set asynchronously by the Firebase listener; if login is tapped before it arrives, getItems
     * sees null and leaves the Token key out of the body.
     */
    String newToken;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
        setContentView(R.layout.activity_login);

        loginBtn = (Button) findViewById(R.id.loginBtn);
        password = (EditText) findViewById(R.id.login_password);
        email = (EditText) findViewById(R.id.login_emailid);
        remember_me = (CheckBox) findViewById(R.id.remember_me);
        createAccount = (TextView) findViewById(R.id.createAccount);
        forgot_password = (TextView) findViewById(R.id.forgot_password);

        locationDataSource = new LocationDataSource(this);
        saleDataSource = new SaleDataSource(this);
        saleItemDataSource = new SaleItemDataSource(this);
        inventoryDataSource = new InventoryDataSource(this);
        userDataSource = new UserDataSource(this);

        // Empties the order item store each time this screen is created, so nothing from an
        // earlier session is carried past login.
        OrderItemDatabase orderItemDatabase = new OrderItemDatabase(this);
        orderItemDatabase.deleteAllSaleItems();

        forgot_password.setOnClickListener(this);

        // Prefills the address that getServerSales saved after the last complete data load.
        if (prefs.getString("Emails", null) != null) {
            email.setText(prefs.getString("Emails", null));
        }

        loginLayout = (LinearLayout) findViewById(R.id.login_layout);

        createAccount.setOnClickListener(this);
        loginBtn.setOnClickListener(this);

        try {

            // The token arrives later on the main thread; the listener is tied to this activity,
            // so the Tasks API drops it when the activity stops. Any exception here is swallowed,
            // and login still works without a token.
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            newToken = instanceIdResult.getToken();
                            Log.e("newToken", newToken);
                        }
                    });
        } catch (Exception ex) {
        }


    }

    @Override
    public void onClick(View v) {
        // Views are compared by identity; only three views register this listener, so the final
        // branch handles createAccount.
        if (v == loginBtn) {
            attemptLogin();
        } else if (v == forgot_password) {
            Utilities.StartActivity(this, Forgot_Password.class);
        }   else {
            Utilities.StartActivity(this, Register.class);
        }
    }

    /**
     * Stage 1 shows CONNECTING and stage 2 LOADING DATA, and both make the button unclickable so a
     * second login cannot start. Any call with show false resets the button whatever the stage, so
     * showProgress(false, 4) behaves exactly like showProgress(false, 1).
     */
    private void showProgress(boolean show, int stage) {


        if (show && stage == 1) {
            loginBtn.setText("CONNECTING");
            loginBtn.setClickable(false);
        } else if (show && stage == 2) {
            loginBtn.setText("LOADING DATA");
            loginBtn.setClickable(false);

        }else {

            loginBtn.setText("LOGIN");
            loginBtn.setClickable(true);

        }

    }

    /**
     * Checks run in order and stop at the first problem, so with both fields empty only the email
     * field is flagged. No request is made unless every check passes and the device is online.
     */
    private void attemptLogin() {

        email.setError(null);
        password.setError(null);

        // Store values at the time of the login attempt.
        String emailString = email.getText().toString();
        String pass = password.getText().toString();

        boolean cancel = false;
        View focusView = null;



        if (TextUtils.isEmpty(emailString)) {
            email.setError(getString(R.string.error_field_required));
            focusView = email;
            cancel = true;
        } else if (!new EmailValidator().validateEmail(emailString)) {
            email.setError(" Email is required");
            focusView = email;
            cancel = true;
        }else if (TextUtils.isEmpty(pass)) {
            password.setError(getString(R.string.error_field_required));
            focusView = password;
            cancel = true;
        }
        // focusView is set on every branch that sets cancel, so it is non-null here.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {

            if (!Utilities.isDeviceOnline(this)) {
                ShowAlertBox("No network detected ,Please check your network settings");
            } else {
                posLogin();
            }
        }

    }
    /**
     * The product file path uses the store id; stage 2 is shown before the download starts and
     * stays on until the chain ends or fails.
     */
    private void startDownload(String id) {
        String url = "http://posapi.example/products/"+id+".txt";
        showProgress(true,2);

        new DownloadFileAsync().execute(url);
    }

    /**
     * Called as startDownloadInventory(StoreLocationId, StoreId), so st is the store id and id the
     * location id, giving /inventories/{store}/{location}.txt.
     */
    private void startDownloadInventory(String id, String st) {
        String url = "http://posapi.example/inventories/"+st+"/"+id+".txt";
        Log.d("inventories url", url);
        new DownloadFileAsyncIn().execute(url);
    }

    /**
     * Copies the product file to SIMI/Product/product.txt on external storage, replacing any
     * earlier copy. On success it starts the inventory download; on failure it resets the button
     * and shows a toast.
     */
    class DownloadFileAsync extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... aurl) {
            int count;
            InputStream input = null;
            OutputStream buffer = null;
            try {
                File exportDir = new File(Environment.getExternalStorageDirectory(), "/SIMI/Product/");
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }
                File file = new File(exportDir, "product.txt");

                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                // The length is only logged; getContentLength returns -1 when the server sends
                // none.
                int lenghtOfFile = conexion.getContentLength();

                Log.d("ANDRO_ASYNC", "Lenght of file Product: " + lenghtOfFile);

                // openStream opens a second connection for the body; the connection above only
                // supplies the length.
                input = new BufferedInputStream(url.openStream());
                buffer = new FileOutputStream(file);

                // Copies in 1024-byte chunks until read returns -1 at end of stream.
                byte data[] = new byte[1024];
                while ((count = input.read(data)) != -1) {
                    buffer.write(data, 0, count);
                }

                buffer.flush();
                buffer.close();
                input.close();



                // Runs three times with i = 0, 1, 2, pausing 500 ms each, so about 1.5 s passes
                // before returning. successfull becomes true after the first pause that is not
                // interrupted.
                for (int i = 0; i <= 2; i++) {
                    try {
                        Thread.sleep(500);
                        successfull = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                // Any failure, including network, file or URL errors, clears the flag and closes
                // whichever streams were opened.
                successfull = false;
                e.printStackTrace();
                Log.d("New Data", e.getMessage());
                try {
                    if (buffer != null) {
                        buffer.flush();
                        buffer.close();
                    }

                    if (input != null) {
                        input.close();
                    }
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            // The returned value is unused; onPostExecute decides only from successfull.
            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (successfull) {

                startDownloadInventory(StoreLocationId, StoreId);

            } else {
                showProgress(false,3);
                Toast.makeText(Login.this, "Unable to download products, Network Timed-Out!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads the store location's inventory file to SIMI/Inventory/inventory.txt, then reads it
     * back and merges its rows into the local inventory table. On success it moves on to fetching
     * locations.
     */
    class DownloadFileAsyncIn extends AsyncTask<String, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... aurl) {
            int count;

            InputStream input = null;
            OutputStream buffer = null;
            BufferedReader reader = null;
            FileInputStream fis = null;
            try {
                File exportDir = new File(Environment.getExternalStorageDirectory(), "/SIMI/Inventory/");
                if (!exportDir.exists()) {
                    exportDir.mkdirs();
                }
                File file = new File(exportDir, "inventory.txt");

                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();
                int lenghtOfFile = conexion.getContentLength();

                Log.d("ANDRO_ASYNC", "Lenght of file Inventory: " + lenghtOfFile);

                input = new BufferedInputStream(url.openStream());
                buffer = new FileOutputStream(file);

                byte data[] = new byte[1024];
                while ((count = input.read(data)) != -1) {
                    buffer.write(data, 0, count);
                }

                buffer.flush();
                buffer.close();
                input.close();

                // Rereads the file just written instead of parsing the network stream, so the
                // saved copy and the database come from the same bytes.
                fis = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(fis));
                String line;

                // the rows already posted are replaced; a row changed offline and not yet sent stays
                inventoryDataSource.deleteSyncedInventorys();
                while ((line = reader.readLine()) != null) {
                    if (!line.equals("")) {
                        // Each non-empty line is a colon-separated inventory record
                        String strings[] = TextUtils.split(line, ":");

                        // Lines with three or fewer fields are skipped silently.
                        if (strings.length > 3) {

                            // Field 1 is the product id; the product's name is stored with the
                            // inventory row.
                            Product pro = Utilities.getProductById(Login.this, strings[1]);
                            // Field 0 is the server id. A server row is skipped only when a local
                            // row with that id survived the delete above and has
                            // getUpdatedOnline() equal to 0, so the local edit wins. Otherwise
                            // fields 1, 6, 7 and 0 are parsed as integers and fields 2, 3, 5, 8
                            // and 9 are passed as text; field 4 is not read and an empty string
                            // goes in its place.
                            Inventory kept = inventoryDataSource.getInventoryByServerId(Integer.valueOf(strings[0]));
                            if (kept == null || kept.getUpdatedOnline() != 0)
                                inventoryDataSource.createInventory((Integer.valueOf(strings[1])), (Integer.valueOf(strings[6])), (Integer.valueOf(StoreLocationId)), (Integer.valueOf(StoreId)), strings[2], strings[3], "", strings[5], (Integer.valueOf(strings[7])), Integer.valueOf(strings[0]), 1, 1, strings[8], strings[9],pro.name);

                            Log.d("PacketvalueLogin","packetType "+strings[7] );
                        }

                    }
                }

                fis.close();
                reader.close();

                Log.d("ANDRO_ASYNC InV", "Lenght of file Inventory SUccess: " +successfull);
                // Same three 500 ms pauses as the product task, setting successfull true before
                // returning.
                for (int i = 0; i <= 2; i++) {
                    try {
                        Thread.sleep(500);
                        successfull = true;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            } catch (Exception e) {
                // A failure in the download or in any row's parse lands here. Rows inserted before
                // the failure stay in the table, and the chain stops with a toast.
                successfull = false;
                e.printStackTrace();
                Log.d("New Data", e.getMessage());
                try {
                    if (buffer != null) {
                        buffer.flush();
                        buffer.close();
                    }

                    if (input != null) {
                        input.close();
                    }
                    if (fis != null) {
                        fis.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Integer result) {

            if (successfull) {
                getServerLocations(StoreId);
            } else {
                showProgress(false,4);
                Toast.makeText(Login.this, "Unable to download inventories, Network Timed-Out!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Created fresh by each posLogin call and reused by the location, user and sales requests,
     * which therefore only work after posLogin has run.
     */
    RequestQueue queue;

    /**
     * Shows stage 1, posts the login and, on a reply whose Value is 1, saves the profile and
     * starts the product download. Any other Value shows the server's Status text in an alert.
     */
    private void posLogin() {
        try{
            showProgress(true,1);

            queue = Volley.newRequestQueue(this);

            // The body is built on the main thread from the fields as they are now, so later edits
            // to the form do not change this request.
            String requestBody = getItems();
            String URL = Constant.API_URL + "account/login";
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {

                    Log.d("Store success", "Response Receieved:" + response.toString());
                    try {
                        if (response != null) {

                            JSONObject jsonObject = new JSONObject(response);
                            String value = jsonObject.getString("Value");
                            String status = jsonObject.getString("Status");
                            // Value arrives as text and is parsed as an integer; only 1 counts as
                            // success.
                            if (Integer.valueOf(value) != 1) {
                                showProgress(false,1);
                                ShowAlertBox(status);
                            } else {
                                // getString throws JSONException when a key is missing, so a reply
                                // lacking any of these fields is handled by the catch below, which
                                // resets the button.
                                StoreId = jsonObject.getString("StoreId");
                                 StoreLocationId = jsonObject.getString("StoreLocationId");
                                String ContactName = jsonObject.getString("ContactName");
                                String PhoneNumber = jsonObject.getString("PhoneNumber");
                                String EmailAddress = jsonObject.getString("EmailAddress");
                                String StoreName = jsonObject.getString("StoreName");
                                String StoreAddress = jsonObject.getString("StoreAddress");
                                String AccountType = jsonObject.getString("AccountType");
                                String StoreLocationName = jsonObject.getString("StoreLocationName");
                                String StoreLocationAddress = jsonObject.getString("StoreLocationAddress");
                                String UserId = jsonObject.getString("UserId");
                                String StateId = jsonObject.getString("StateId");
                                String AccountName = jsonObject.getString("AccountName");
                                String AccountNumber = jsonObject.getString("AccountNumber");
                                // BankId stays 0 when the key is missing or its value is not
                                // numeric.
                                int BankId = 0;
                                try{
                                     BankId = Integer.parseInt(jsonObject.getString("BankId"));
                                }catch (Exception ec){
                                    ec.printStackTrace();
                                }
                                editor.putString("StoreId", StoreId);
                                editor.putString("StoreLocationId", StoreLocationId);
                                editor.putString("ContactName", ContactName);
                                editor.putString("PhoneNumber", PhoneNumber);
                                editor.putString("EmailAddress", EmailAddress);
                                editor.putString("StoreName", StoreName);
                                editor.putString("StoreAddress", StoreAddress);
                                editor.putString("AccountType", AccountType);
                                editor.putString("StoreLocationName", StoreLocationName);
                                editor.putString("StoreLocationAddress", StoreLocationAddress);
                                editor.putString("UserId", UserId);
                                editor.putString("StateId", StateId);
                                editor.putString("AccountName", AccountName);
                                editor.putString("AccountNumber", AccountNumber);
                                editor.putInt("BankId", BankId);
                                // commit() writes synchronously, so the saved ids are on disk
                                // before any download starts.
                                editor.commit();
                                Toast.makeText(Login.this, "Welcome " + ContactName + " \nGive us a few minutes to load your store data", Toast.LENGTH_LONG).show();

                                startDownload(StoreId);
                            }


                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showProgress(false,1);
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ShowAlertBox("Network Error, Please try again");
                    showProgress(false,3);
                }
            }) {
                // The same three headers are sent on every request in this chain.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    headers.put("ClientId","YOUR_CLIENT_ID");
                    headers.put("ClientSecret","YOUR_CLIENT_SECRET");
                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    // String.format with no arguments returns the pattern unchanged.
                    return String.format("application/json; charset=utf-8");
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // A null body, which getItems returns only when JSON building fails, sends
                        // the POST with no content.
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                        showProgress(false,3);
                        return null;
                    }

                }

            };


            // Volley's DefaultRetryPolicy with one retry and multiplier 1.0 grows the timeout by
            // itself on retry, giving a first try of 30000 ms and a second of 60000 ms.
            int socketTimeout = 30000;
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    1,
                    1.0f);
            stringRequest.setRetryPolicy(policy);
            queue.add(stringRequest);
        }catch (Exception ex){
            ex.printStackTrace();
            showProgress(false,4);
        }


    }

    /**
     * Builds {"Email", "Password", "Token"} from the form. putOpt skips a null value, so Token is
     * absent until Firebase has answered. Returns null only if JSON building throws.
     */
    private String getItems() {
        String requestBody = null;

        JSONObject body = null;
        try {
            body = new JSONObject();
            body.putOpt("Email", email.getText().toString());
            body.putOpt("Password", password.getText().toString());
            body.putOpt("Token",newToken);
            requestBody = body.toString();

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return requestBody;
    }

    /**
     * Integer.valueOf turns the id into its plain decimal form, so "007" is sent as 7.
     */
    public void getServerLocations(final String id) {

        String URL_getlocation = Constant.API_URL + "GetStoreLocationsByStoreId?storeId="+Integer.valueOf(id);

        StringRequest get_location = new StringRequest(Request.Method.GET, URL_getlocation, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The table is cleared before the reply is checked, so a reply that does not parse
                // as an array leaves no locations stored.
                locationDataSource.deleteAllLocations();

                if (response != null) {

                    JSONArray jsonObjectA = null;
                    try {
                        jsonObjectA = new JSONArray(response);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("locationget", "reponse of get loc" + response.toString());

                    // A failed parse leaves the array null, so the loop stores nothing and the
                    // chain still goes on to users.
                    for (int i = 0; jsonObjectA != null && i < jsonObjectA.length(); i++) {
                        try {
                            JSONObject obj = jsonObjectA.getJSONObject(i);

                            locationDataSource.createLocation(obj.getString("Name"),
                                    obj.getString("Address"),
                                    obj.getString("StoreLocationId"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A bad entry is skipped and the button is reset, but the loop and the
                            // chain continue.
                            showProgress(false,1);
                        }
                    }
                    // Passes the field StoreId rather than the parameter; both hold the same value
                    // in this chain.
                    getUsers(StoreId);

                } else {
                    showProgress(false,1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Status 503 and 504 get their own messages, any other status a generic one, and
                // no response at all is reported as a time-out.
                showProgress(false,1);

                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null ) {

                    int statusCode = response.statusCode;
                    String errorMsg  = new String(response.data);

                    Log.i("log error", "error Message: "+errorMsg);

                    if (statusCode == 503) {

                        ShowAlertBox("Network Error, Please try again later");

                    } else if(statusCode == 504) {

                        ShowAlertBox("Network Timed Out, Please try again");
                    }else{
                        ShowAlertBox("Unable to Login, \nPlease try again later");
                    }

                } else {
                    ShowAlertBox("Network Timed Out, Please try again");
                }
                Log.e("get_location Error", "get error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId","YOUR_CLIENT_ID");
                headers.put("ClientSecret","YOUR_CLIENT_SECRET");
                return headers;
            }
        };

        int socketTimeout=30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                1.0f);
        get_location.setRetryPolicy(policy);
        queue.add(get_location);

    }

    /**
     * Replaces the local users with the store's users from the server, then asks for recent sales.
     */
    public void getUsers(final String id) {

        String URL_getusers = Constant.API_URL + "Users?storeId="+Integer.valueOf(id);

        StringRequest get_users = new StringRequest(Request.Method.GET, URL_getusers, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                userDataSource.deleteAllUsers();

                if (response != null) {

                    JSONArray jsonObjectA = null;
                    try {
                        jsonObjectA = new JSONArray(response);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.d("userget", "reponse of get loc" + response.toString());

                    for (int i = 0; jsonObjectA != null && i < jsonObjectA.length(); i++) {
                        try {
                            JSONObject obj = jsonObjectA.getJSONObject(i);

                            // Every user is stored with the fixed role "Staff"; AccountType and
                            // LocationId must be numbers, and a non-numeric one throws
                            // JSONException, which skips that user.
                            userDataSource.createUser(obj.getString("ContactName"),
                                    obj.getString("Email"),
                                    obj.getString("PhoneNumber"),
                                    "Staff",
                                    String.valueOf(obj.getInt("AccountType")),
                                    String.valueOf(obj.getInt("LocationId")),
                                    obj.getString("Id"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            showProgress(false,1);
                        }
                    }
                    getServerSales(StoreId, StoreLocationId);
                } else {
                    showProgress(false,1);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgress(false,1);

                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null ) {

                    int statusCode = response.statusCode;
                    String errorMsg  = new String(response.data);

                    Log.i("log error", "error Message: "+errorMsg);

                    if (statusCode == 503) {

                        ShowAlertBox("Network Error, Please try again later");

                    } else if(statusCode == 504) {

                        ShowAlertBox("Network Timed Out, Please try again");
                    }else{
                        ShowAlertBox("Unable to Login, \nPlease try again later");
                    }

                } else {
                    ShowAlertBox("Network Timed Out, Please try again");
                }
                Log.e("get_location Error", "get error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId","YOUR_CLIENT_ID");
                headers.put("ClientSecret","YOUR_CLIENT_SECRET");
                return headers;
            }
        };

        int socketTimeout=30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                1.0f);
        get_users.setRetryPolicy(policy);
        queue.add(get_users);

    }


    /**
     * Asks for the first page of at most 30 sales for this store location and stores them with
     * their items. It then saves the login details and sync time and opens MasterActivity.
     */
    public void getServerSales(final String id_store, final String id_location) {

        String URL_getSales = Constant.API_URL + "GetSalesByStoreIdLocationId?storeId="+Integer.valueOf(id_store)+
                "&page=1&count=30&storeLocationId="+Integer.valueOf(id_location);

        StringRequest get_sales = new StringRequest(Request.Method.GET, URL_getSales, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                if (response != null) {


                    Log.d("locationget", "reponse of get Sal" + response+" "+response.length());
                    JSONArray jsonObjectA = null;

                    try {
                        jsonObjectA = new JSONArray(response);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // a reply that is a list replaces the sales already posted, and their items;
                    // a sale made offline and not yet posted stays for the next sync
                    if (jsonObjectA != null)
                        for (Sale posted : saleDataSource.getOfflineCreatedSales(1)) {
                            saleItemDataSource.deleteEntries(posted.getSaleId());
                            saleDataSource.deleteEntry(posted.getSaleId());
                        }

                    // A non-empty list is stored first. An empty list or an unparsable reply goes
                    // straight to the branch that completes the login with no sales added.
                    if(jsonObjectA != null && jsonObjectA.length() >=1){
                        if (jsonObjectA != null) {

                            for (int i = 0; i < jsonObjectA.length(); i++) {
                                try {
                                    JSONObject object = jsonObjectA.getJSONObject(i);
                                    JSONObject _sales = object.getJSONObject("Sale");

                                    Log.d("locationget", "reponse of get Sal: " + _sales.toString());

                                    Sale sale = new Sale();
                                    // Sales loaded here get isSynchronise 0 and created_online 1,
                                    // marking them as coming from the server.
                                    sale.setIsSynchronise(0);
                                    // Customer fields are optional in the reply and are trimmed
                                    // when present.
                                    if(_sales.has("CustomerName")) sale.setCustomerId(_sales.getString("CustomerName").trim());
                                    if(_sales.has("CustomerEmail")) sale.setCustomerEmail(_sales.getString("CustomerEmail").trim());

                                    sale.setTotalQuantity(Integer.valueOf(_sales.getString("TotalQuantity")));
                                    sale.totalAmount = _sales.getString("SalesTotal");
                                    sale.setInvoiceNo(_sales.getString("InvoiceNo"));
                                    sale.setSaleServerId(Integer.valueOf(_sales.getString("SalesId")));
                                    sale.created_online = 1;

                                    String dateCreated = _sales.getString("DateCreated");

                                    // DateFormat.parse reads from the start and ignores trailing
                                    // text such as fractional seconds. KK is the 0–11 hour, so a
                                    // time of 12:30:00 prints as 00:30 PM and 14:07:09 as 02:07
                                    // PM. Both formats use the device's default locale.
                                    DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                    DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy KK:mm a");

                                    Date date = inputFormat.parse(dateCreated);
                                    String outputDateStr = outputFormat.format(date);

                                    sale.setDateCreated(outputDateStr);

                                    sale.setSoldby(_sales.getString("SoldBy"));

                                    // The returned local row id links each item below to this
                                    // sale.
                                    long index = saleDataSource.createSale(sale);
                                    Log.d("locationget", "reponse of get Sal Check" + index);


                                    JSONArray _salesItems = object.getJSONArray("SalesItem");

                                    for (int j = 0; j < _salesItems.length(); j++) {
                                        SaleItem saleItem = new SaleItem();
                                        JSONObject _salesItem = _salesItems.getJSONObject(j);
                                        saleItem.setSaleId(index);

                                        saleItem.setTax(_salesItem.getString("Tax"));
                                        saleItem.setDiscount(_salesItem.getString("Discount"));
                                        saleItem.setQuantity(_salesItem.getString("Quantity"));
                                        saleItem.setName(_salesItem.getString("ProductName"));
                                        saleItem.setPackage_type(_salesItem.getString("PackingType"));
                                        saleItem.setSold_cost(_salesItem.getString("SellingPrice"));
                                        saleItemDataSource.createSaleItem(saleItem);
                                    }

                                    Log.d("locationget", "reponse of get Sal Check" + index);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    showProgress(false,1);
                                } catch ( ParseException e) {
                                    e.printStackTrace();
                                    showProgress(false,1);
                                }

                            }

                            // Saves the address for prefill and the value Utilities.hashPassword
                            // returns for the entered password.
                            editor.putString("Emails", email.getText().toString());
                            editor.putString("Passwords", Utilities.hashPassword(password.getText().toString()));

                            // Storing null for a key in SharedPreferences removes it, so unticking
                            // clears the remembered choice.
                            if (remember_me.isChecked()) {
                                editor.putString("Remember_me", "true");
                            } else {
                                editor.putString("Remember_me", null);

                            }

                            // Records when this load finished, in the same format used for sale
                            // dates.
                            Date c = Calendar.getInstance().getTime();
                            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy KK:mm a");
                            String formattedDate = df.format(c);

                            editor.putString("Sync_date", formattedDate);
                            editor.commit();

                            loginBtn.setText("LOADED");

                            // Finishing first keeps the login screen off the back stack once
                            // MasterActivity opens.
                            finish();
                            Intent intent = new Intent(Login.this, MasterActivity.class);
                            startActivity(intent);
                        } else {
                            showProgress(false,1);
                        }
                    }else {
                        // Same completion as above for a reply that is an empty list or not a
                        // list.
                        editor.putString("Emails", email.getText().toString());
                        editor.putString("Passwords", Utilities.hashPassword(password.getText().toString()));

                        if (remember_me.isChecked()) {
                            editor.putString("Remember_me", "true");
                        } else {
                            editor.putString("Remember_me", null);

                        }

                        Date c = Calendar.getInstance().getTime();
                        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy KK:mm a");
                        String formattedDate = df.format(c);

                        editor.putString("Sync_date", formattedDate);
                        editor.commit();

                        loginBtn.setText("LOADED");

                        finish();

                        Intent intent = new Intent(Login.this, MasterActivity.class);
                        startActivity(intent);
                    }


                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the earlier steps, an unexpected status adds its code to the message, and
                // no response at all is reported as a network error.
                showProgress(false,1);
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {

                    int statusCode = response.statusCode;
                    String errorMsg = new String(response.data);

                    Log.i("log error", "error Message: " + errorMsg);

                    if (statusCode == 503) {

                        ShowAlertBox("Network Error, Please try again later");

                    } else if (statusCode == 504) {

                        ShowAlertBox("Network Timed Out, Please try again");
                    } else {
                        ShowAlertBox("Unable to Login, \nPlease try again later \n\n"+"StatusCode:"+statusCode);
                    }

                } else {
                    ShowAlertBox("Network Error, Please try again");
                }
                Log.e("get_location Error", "get error: " + error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;
            }
        };

        int socketTimeout=30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                1,
                1.0f);
        get_sales.setRetryPolicy(policy);
        queue.add(get_sales);

    }

    /**
     * Uses MyDialogTheme on API 21 and above. The "retry" button only closes the dialog, and the
     * user must tap login again.
     */
    public void ShowAlertBox(String s) {

        AlertDialog.Builder alert;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){

            alert = new AlertDialog.Builder(this,R.style.MyDialogTheme);

        }else{

            alert = new AlertDialog.Builder(this);
        }

        alert.setTitle("Login Message")
                .setMessage(s)
                .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();


    }
}
