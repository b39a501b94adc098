/*
 * An activity with a form for registering a new product: the user types name, manufacturer, weight
 * and active ingredient, and can scan a barcode. Saving runs validate, checks the connection, then
 * postProduct sends the JSON built by getProduct to the server's RegisterProduct call. Only a
 * "Successful" reply leads on: it writes an activity log entry, and saveProduct stores a
 * colon-joined local record and opens ViewProducts. barcodeCaptureResult is the state shared by
 * the scanner callback, onSaveInstanceState, getProduct and saveProduct. showProgress dims and
 * locks the form while a request is in flight, and every failure path unlocks it again.
 */
package com.fenrevo.druginventory.Product;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerBuilder;
import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Store_Connect.WroupClient;
import com.fenrevo.druginventory.Store_Connect.WroupService;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddProduct extends AppCompatActivity implements View.OnClickListener { 

    ProgressBar pgrGen;
    EditText edtManu,edtProductName,edtWeight,edtActiveIng;
    TextView captureNew,show_inventory;
    Button btnSaveProduct,btnCancel;
    private WroupClient wroupClient;
    private WroupService wroupService;
    /**
     * Bundle key under which onSaveInstanceState stores the accepted scan and onCreate reads it
     * back.
     */
    public static final String BARCODE_CAPTURE_KEY = "CAPTURE_BARCODE";
    /**
     * The accepted scan, or null when nothing was scanned or the scanned code already belongs to a
     * product; getProduct then sends an empty code and saveProduct stores an empty one.
     */
    private Barcode barcodeCaptureResult;
    LinearLayout form_layout,addinven;
    /**
     * prefs is the store preferences file that getProduct reads StoreId from; prefs_store_connect
     * is opened on a separate connection preferences file.
     */
    SharedPreferences prefs,prefs_store_connect;
    ActivityLogDataSource activityLogDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_product);

        prefs_store_connect = this.getSharedPreferences(
                Constant.PREFERENCE_CONNECT, this.MODE_PRIVATE);

        btnSaveProduct = (Button) findViewById(R.id.btnSaveProduct);
        btnSaveProduct.setOnClickListener(this);
        activityLogDataSource = new ActivityLogDataSource(this);
        addinven=(LinearLayout)findViewById(R.id.addinven);
        show_inventory=(TextView)findViewById(R.id.show_inventory);
        edtProductName=(EditText)findViewById(R.id.edtProductName);
        edtManu=(EditText)findViewById(R.id.edtManu);
        edtWeight=(EditText)findViewById(R.id.edtWeight);
        edtActiveIng=(EditText)findViewById(R.id.edtActiveIng);
        captureNew=(TextView)findViewById(R.id.captureNew);
        captureNew.setOnClickListener(this);
        pgrGen=(ProgressBar)findViewById(R.id.pgrGen);
        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, MODE_PRIVATE);
        form_layout = (LinearLayout) findViewById(R.id.form_layout);

        btnCancel=(Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The accepted scan comes back with its label, so getProduct and saveProduct still send
        // and store its code.
        if (savedInstanceState != null) {
            Barcode restoredCaptureBarcode = savedInstanceState.getParcelable(BARCODE_CAPTURE_KEY);
            if (restoredCaptureBarcode != null) {
                barcodeCaptureResult = restoredCaptureBarcode;
                captureNew.setText("Value: " + restoredCaptureBarcode.rawValue);
            }
        }
        // The stock section starts in whatever visibility the layout gives it; each tap flips it
        // and sets the label to the action the next tap will take.
        show_inventory.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(addinven.getVisibility()==View.VISIBLE)
                {
                    show_inventory.setText("Add Stock Details");
                    addinven.setVisibility(View.GONE);
                }
                else
                {
                    show_inventory.setText("Hide Stock Details");
                    addinven.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    private void startCapture() {
        // Stops a second tap from opening another scanner while one is open. The result listener
        // turns clicks back on, and so does onResume when the scanner is left without a code.
        captureNew.setClickable(false);
        // Back camera with autofocus, a beep and a center tracker; the listener below runs once a
        // code is read.
        MaterialBarcodeScanner materialBarcodeScanner = new MaterialBarcodeScannerBuilder()
                .withActivity(this)
                .withEnableAutoFocus(true)
                .withBleepEnabled(true)
                .withBackfacingCamera()
                .withCenterTracker()
                .withText("Scanning...")
                .withResultListener(new MaterialBarcodeScanner.OnResultListener() {

                    @Override
                    public void onResult(Barcode barcode) {
                        captureNew.setClickable(true);
                        barcodeCaptureResult = barcode;
                        // A null barcode or raw value leaves barcodeCaptureResult null and the
                        // label unchanged.
                        if (barcodeCaptureResult != null && barcodeCaptureResult.rawValue != null) {
                            // Looks the code up among known products; a result with a non-null
                            // name means the code is already in use.
                            Product product = Utilities.getProduct(AddProduct.this, barcodeCaptureResult.rawValue);
                            if (product.name != null) {
                                Log.d("Product Gotten", "Product Gotten: " + product);
                                Toast.makeText(AddProduct.this, "Barcode already assigned to a product", Toast.LENGTH_LONG).show();

                                // Drops the taken code so it is neither sent to the server nor
                                // saved locally; the label keeps its previous text.
                                barcodeCaptureResult = null;
                            } else {
                                captureNew.setText("Value: " + barcode.rawValue);
                            }
                        }
                    }
                })
                .build();
        materialBarcodeScanner.startScan();
    }

    @Override
    protected void onResume() {
        super.onResume();
        captureNew.setClickable(true);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // May put null when no code is held; onCreate skips a null value on restore.
        outState.putParcelable(BARCODE_CAPTURE_KEY, barcodeCaptureResult);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 2 is handled here, by starting the scanner when the first permission
        // was granted; an empty or denied result shows an error dialog whose OK button just closes
        // it.
        if (requestCode == 2) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture();
            } else {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle("Error")
                        .setMessage(R.string.no_camera_permission)
                        .setPositiveButton(android.R.string.ok, listener);
                builder.show();
                return;
            }
        } else {
            // Any other request code goes to the framework's default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes the form; the transition is set right after finish so the
        // closing uses the back animations.
        if (item.getItemId() == android.R.id.home) {
            finish();
            AddProduct.this.overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }

        return super.onOptionsItemSelected(item);

    }

    ///
    /// Validate form
    ///
    private boolean validate() {

        // cancel becomes true when any required field is empty, so the method returns true on
        // failure and the caller saves only on false.
        boolean cancel = false;
        View focusView = null;

        String ProductName = edtProductName.getText().toString();
        String Manu  = edtManu.getText().toString();
        String weight  = edtWeight.getText().toString();
        String ActiveIng  = edtActiveIng.getText().toString();

        if (TextUtils.isEmpty(ProductName)) {
            edtProductName.setError("Product Name is required");
            // Each later empty field overwrites focusView, so focus lands on the last empty one in
            // the order name, manufacturer, weight; active ingredient is not checked and may be
            // blank.
            focusView = edtProductName;
            cancel = true;
        }
        if (TextUtils.isEmpty(Manu)) {
            edtManu.setError("Product Manufacturer is required");
            focusView = edtManu;
            cancel = true;
        }
        if (TextUtils.isEmpty(weight)) {
            edtWeight.setError("Product Weight is required");
            focusView = edtWeight;
            cancel = true;
        }

        // focusView is non-null here because every branch that sets cancel also sets it.
        if (cancel) {
            focusView.requestFocus();
        }

        return cancel;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.captureNew:
                startCapture();
                break;

            case R.id.btnCancel:
                // Closes the form and opens the product list instead of going back.
                finish();
                Utilities.StartActivityLeft(this, ViewProducts.class);
                break;

            case R.id.btnSaveProduct:
                // Validation runs before the connection check, so field errors show even when
                // offline.
                if(!this.validate()){
                    if (Utilities.isDeviceOnline(this)){
                        postProduct();
                    }else{
                        Toast.makeText(this, "Internet connection is required!", Toast.LENGTH_LONG).show();
                    }

                }
                break;
            default:
                break;
        }
    }

    private void showProgress(final boolean show) {

        if (show) {
            pgrGen.setVisibility(View.VISIBLE);
            form_layout.setAlpha(0.5f);
            btnSaveProduct.setClickable(false);
            btnCancel.setClickable(false);

        } else {
            pgrGen.setVisibility(View.GONE);
            form_layout.setAlpha(1f);
            btnSaveProduct.setClickable(true);
            btnCancel.setClickable(true);
        }
    }
    public void postProduct() {
        showProgress(true);

        // A new Volley queue is made on each save; the request below is its only entry.
        RequestQueue queue = Volley.newRequestQueue(this);  // this = context
        // The body is built once here, from the form as it is at the moment of the tap, and
        // getBody sends that same string on every retry.
        String product_requestBody = getProduct();
        String URL_registerProduct = Constant.API_URL + "RegisterProduct";
        StringRequest register_product = new StringRequest(Request.Method.POST, URL_registerProduct , new Response.Listener<String>() {
            @Override
            public void onResponse(String response){
                Log.d("Product Status", "Product response: " + response.toString());
                try{
                    // A null reply does nothing, so the progress bar stays up and the form stays
                    // locked.
                    if (!(response == null)) {
                        String new_status = null;
                        int ProductId = 0;
                        try {
                            // A reply that is not JSON or has no Status leaves new_status null,
                            // which falls through to the Action Failed dialog.
                            new_status = new JSONObject(response).getString("Status");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Log.d("Inventory Status", "Inventory response: " + response.toString());
                        // Only the exact text Successful counts as success; any other wording goes
                        // to the duplicate check or to the failure dialog.
                        if (new_status != null && new_status.equals("Successful")) {
                            try {
                                // If ProductId is missing or not an int, the default 0 is passed
                                // on to saveProduct and becomes the id in the local record.
                                ProductId = new JSONObject(response).getInt("ProductId");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // KK is the 0 to 11 hour, so half past twelve in the afternoon prints
                            // as 00:30 with PM after it.
                            String dateCurrent = new SimpleDateFormat("dd/MM/yyyy KK:mm a", Locale.getDefault()).format(new Date());
                            // The log entry is written before the local save, so it exists even if
                            // saveProduct then reports a failure.
                            activityLogDataSource.createActivity("New Product Added", edtProductName.getText().toString() + " has been added to your Products", dateCurrent, null, null);
                            // On success saveProduct leaves the progress bar up because the
                            // activity finishes; on failure it unlocks the form itself.
                            saveProduct(ProductId);
                        } else if (new_status != null && new_status.contains("Duplicate")) {
                            // Matched by contains, so any status text that includes Duplicate
                            // lands here.
                            showProgress(false);
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddProduct.this, R.style.MyDialogTheme);
                            // Set the message show for the Alert time
                            builder.setTitle("Product Exists!");
                            builder.setMessage("This product already exist, please refresh your data if you cannot find it in your product list");

                            // Create the Alert dialog
                            builder.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Okay closes the whole form, not just the dialog, without
                                    // opening the product list.
                                    finish();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            // Show the Alert Dialog box
                            dialog.show();
                        } else {
                            // Any other status is shown as the dialog message, and a reply with
                            // none shows no message. Retry only closes the dialog and leaves the
                            // form filled in for another try.
                            showProgress(false);
                            AlertDialog.Builder builder = new AlertDialog.Builder(AddProduct.this, R.style.MyDialogTheme);
                            // Set the message show for the Alert time
                            builder.setTitle("Action Failed!");
                            builder.setMessage(new_status);

                            // Create the Alert dialog
                            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            // Show the Alert Dialog box
                            dialog.show();

                        }
                    }



                }catch (Exception e){
                    // Any exception thrown while handling the reply, including from the log write
                    // or saveProduct, sends the user to the product list and closes the form.
                    e.printStackTrace();
                    Utilities.StartActivity(AddProduct.this,ViewProducts.class);
                    finish();
                }




            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs after the retry policy's attempts are used up or on an HTTP error; the form
                // is unlocked so the user can tap Save again.
                Log.d("Inventory Error", "Inventory error: " + error.getMessage());
                showProgress(false);
                ShowAlertBox("Network Error, please try again");

            }
        }) {
            @Override
            public String getBodyContentType() {
                // The body is JSON encoded as UTF-8, matching getBody.
                return String.format("application/json; charset=utf-8");
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Replaces Volley's default headers with the content type and the client
                // credentials the API expects.
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", String.format("application/json; charset=utf-8"));
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret",  "YOUR_CLIENT_SECRET");


                return headers;
            }
            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // getProduct always returns a string, so the null branch is not reached from
                    // postProduct.
                    return product_requestBody == null ? null : product_requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("Auth Error", "Auth error: " + uee.getMessage());
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", product_requestBody, "utf-8");
                    showProgress(false);
                    return null;
                }
            }
        };

        // Initial socket timeout per attempt in milliseconds; the retry count and backoff
        // multiplier are Volley's defaults.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        register_product.setRetryPolicy(policy);
        queue.add(register_product);
    }

    public String getProduct(){
        JSONObject productJson = new JSONObject();

        //get IDs
        String storeId = prefs.getString("StoreId", null);
        // Read only for the log line below; it is not put in the JSON.
        String StoreLocationId = prefs.getString("StoreLocationId", null);
        Log.e("StoreId","Storeid: "+storeId +" "+StoreLocationId);

        try {
            productJson.put("StoreId", storeId);
            productJson.put("Manufacturer", edtManu.getText().toString());
            // The server name joins the trimmed name, manufacturer and weight with spaces, e.g.
            // Aspirin, Maker and 500mg give "Aspirin Maker 500mg", while Manufacturer and Weight
            // below are sent untrimmed.
            productJson.put("ProductName", edtProductName.getText().toString().trim()+" "+edtManu.getText().toString().trim()+" "+edtWeight.getText().toString().trim());
            // With no accepted scan the product goes up with an empty ProductCode.
            if(barcodeCaptureResult==null){
                productJson.put("ProductCode","");
            }else{
                productJson.put("ProductCode", barcodeCaptureResult.rawValue);
            }

            productJson.put("ActiveIngredient", edtActiveIng.getText().toString());
            productJson.put("Weight", edtWeight.getText().toString());

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return productJson.toString();
    }

    /**
     * Unlike getProduct, this adds "Module" 4 and sends the product name on its own. It reads
     * barcodeCaptureResult without a null check.
     */
    public String getProduct_local(){
        JSONObject productJson = new JSONObject();

        //get IDs
        String storeId = prefs.getString("StoreId", null);
        String StoreLocationId = prefs.getString("StoreLocationId", null);


        try {
            productJson.put("Module", 4);
            productJson.put("StoreId", storeId);
            productJson.put("Manufacturer", edtManu.getText().toString());
            productJson.put("ProductName", edtProductName.getText().toString());
            productJson.put("ProductCode", barcodeCaptureResult.rawValue);
            productJson.put("ActiveIngredient", edtActiveIng.getText().toString());
            productJson.put("Weight", edtWeight.getText().toString());

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return productJson.toString();
    }

    public void saveProduct(int id) {
        String productName = edtProductName.getText().toString().trim();
        String manufacturer = edtManu.getText().toString().trim();
        String weight = edtWeight.getText().toString();
        String activeIng = edtActiveIng.getText().toString();
        String barcode = "";
        if(barcodeCaptureResult!=null){
            barcode = barcodeCaptureResult.rawValue;
        }

        // Seven colon-separated fields in a fixed order: id, combined name, barcode, manufacturer,
        // active ingredient, weight. E.g. id 7, Aspirin, Maker, 500mg, no barcode, ASA gives
        // "7:Aspirin Maker 500mg::Maker:ASA:500mg".
        String productValues = id +":"+ productName + " " + manufacturer + " " + weight +":" + barcode +":"+ manufacturer +":"+activeIng+":"+weight;

        // The product list opens only when this local write returns true.
        boolean success = Utilities.addProduct(this,productValues);

        if (success){
            //make a toast of success
            Toast.makeText(this, "Product Added",Toast.LENGTH_SHORT).show();

            // The form is closed first, then the list is opened, so back from the list does not
            // return here.
            finish();
            Utilities.StartActivity(AddProduct.this, ViewProducts.class);
        }else{
            // The server already has the product at this point; only the local copy failed, and
            // the form is unlocked again.
            showProgress(false);
            Toast.makeText(this, "Action Failed",Toast.LENGTH_SHORT).show();
        }

    }
    public void ShowAlertBox(String status) {
        android.support.v7.app.AlertDialog.Builder builder;
        // The themed dialog is used from Lollipop on, the plain builder below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.MyDialogTheme);
        } else {
            builder = new android.support.v7.app.AlertDialog.Builder(this);
        }
        builder.setTitle("Action Failed")
                .setMessage(status)
                .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                    // The empty handler still closes the dialog, since an AlertDialog button
                    // dismisses it by default; the form stays filled in.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })

                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
