/*
 * Edits one stored product. The form is filled from the local record found by the "productid"
 * extra, and the user can scan a replacement barcode, save, or delete. Save runs validate and then
 * sends a PUT whose JSON body comes from getProduct. Only when the server answers with Status
 * "Successful" does writeProduct rewrite the local record and return to the product list. Delete
 * asks for confirmation, sends a DELETE to the product's URL, and only a reply Value of 1 leads
 * deleteProduct to remove the local record. The fields product and barcodeCaptureResult are shared
 * by these steps: a kept scan replaces the product's code in both the request body and the local
 * record.
 */
package com.fenrevo.druginventory.Product;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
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
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerBuilder;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.NameValue;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Store_Connect.WroupClient;
import com.fenrevo.druginventory.Store_Connect.WroupService;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProduct extends AppCompatActivity  implements View.OnClickListener{

    /**
     * Editable form inputs. Name, manufacturer and weight are required by validate; active
     * ingredient may be left empty.
     */
    EditText edtProductName,edtManu,edtWeight,edtActiveIng;
    /**
     * edtProduct is a heading that shows the stored name. captureNew shows the current code or a
     * prompt, and tapping it starts a scan.
     */
    TextView edtProduct,captureNew;
    ImageView delete;
    Button btnSave,btnCancel;
    String expiryDateValue,packingTypeIntent;
    NameValue selectedPackingType;
    ProgressBar pgrGen;
    LinearLayout form_layout;
    /**
     * prefs supplies the "StoreId" that is read each time a request body is built.
     */
    SharedPreferences prefs,prefs_store_connect;
    /**
     * Record loaded in onCreate. Its productId keys the server URL, the request body and the local
     * record, and its SKU is the fallback code whenever no scan is kept.
     */
    Product product;

    /**
     * Stays null until a scan is accepted. It is reset to null when the scanned code already
     * belongs to a stored product.
     */
    Barcode barcodeCaptureResult;
    private WroupService wroupService;
    private WroupClient wroupClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_product);

        prefs_store_connect = getSharedPreferences(Constant.PREFERENCE_CONNECT, MODE_PRIVATE);
        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, MODE_PRIVATE);

        pgrGen = (ProgressBar) findViewById(R.id.pgrGen);
        form_layout = (LinearLayout) findViewById(R.id.form_layout);

        delete = (ImageView) findViewById(R.id.delete_inv);

        edtProductName = (EditText) findViewById(R.id.edtProductName);
        edtProduct = (TextView) findViewById(R.id.edtProduct);
        captureNew = (TextView) findViewById(R.id.captureNew);
        edtManu = (EditText) findViewById(R.id.edtManu);
        edtWeight = (EditText) findViewById(R.id.edtWeight);
        edtActiveIng = (EditText) findViewById(R.id.edtActiveIng);

        // The lookup must return an object for this id, because its fields are read straight after
        // with no null check.
        String productIdIntent  = getIntent().getStringExtra("productid");
        product= Utilities.getProductById(this,productIdIntent);

        edtProduct.setText(product.name);
        edtProductName.setText(product.name);
        // The stored code is shown only when it is longer than one character. A null or
        // one-character SKU such as "7" shows the "Capture Barcode" prompt instead, although
        // getProduct and writeProduct still send that SKU.
        if(product.getSku()!=null && product.getSku().length()>1){
           captureNew.setText(String.valueOf(product.getSku()));
        }else{
            captureNew.setText("Capture Barcode");
        }
        captureNew.setOnClickListener(this);
        edtManu.setText(product.manufacturer);
        edtActiveIng.setText(product.activeIng);
        edtWeight.setText(product.weight);

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        delete.setOnClickListener(this);


        // The up arrow enabled here is handled in onOptionsItemSelected, which simply finishes the
        // screen.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when any check failed, so callers go ahead only on false. All three checks
     * always run, and later failures overwrite focusView, so focus lands on the last failing
     * field. For example, an empty name and an empty weight put focus on weight.
     */
    private boolean validate() {
        boolean cancel = false;
        View focusView = null;

        edtProductName.setError(null);
        String productName = edtProductName.getText().toString();
        if (TextUtils.isEmpty(productName)) {
            edtProductName.setError("Name field is required");
            focusView = edtProductName;
            cancel = true;
        }

        edtManu.setError(null);
        String manufacturer = edtManu.getText().toString();
        if (TextUtils.isEmpty(manufacturer)) {
            edtManu.setError("Manufacturer field is required");
            focusView = edtManu;
            cancel = true;
        }

        String weight = edtWeight.getText().toString();
        if (TextUtils.isEmpty(weight)) {
            edtWeight.setError("Weight field is required");
            focusView = edtWeight;
            cancel = true;
        }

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

            // Cancel closes the screen and reopens the list with the backward slide animation.
            case R.id.btnCancel:
                finish();
                Utilities.StartActivityLeft(this,ViewProducts.class);
                overridePendingTransition(R.anim.back_in, R.anim.back_out);
                break;

            case  R.id.btnSave:
                // Save reaches the network only when validation passes and the device is online;
                // otherwise it only shows errors or a toast.
                if(!validate()) {
                    if(Utilities.isDeviceOnline(this)) {
                        UpdateProduct(product.productId);
                    }else{
                        Toast.makeText(EditProduct.this,"Internet connection is required!",Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Delete needs a connection just to open the confirmation. The request is sent only
            // from the positive button, and dismissing the dialog does nothing.
            case R.id.delete_inv:
                if (Utilities.isDeviceOnline(this)) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                    } else {
                        builder = new AlertDialog.Builder(this);
                    }
                    builder.setTitle("Delete Product")
                            .setMessage("Are you sure you want to delete this item???")
                            .setPositiveButton("Procced",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteProductItems();
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else {
                    Toast.makeText(EditProduct.this,"Internet connection is required",Toast.LENGTH_SHORT).show();
                }
                break;

        }
    }

    /**
     * Blocks only the save and cancel buttons while a request runs, and dims the form to half
     * opacity. Passing false restores full opacity and clickability.
     */
    private void showProgress(final boolean show) {
        if (show) {
            pgrGen.setVisibility(View.VISIBLE);
            form_layout.setAlpha(0.5f);
            btnCancel.setClickable(false);
            btnSave.setClickable(false);

        } else {
            pgrGen.setVisibility(View.GONE);
            form_layout.setAlpha(1.0f);
            btnSave.setClickable(true);
            btnCancel.setClickable(true);
        }
    }

    /**
     * Starts the PUT for the edited product. The id goes in the JSON body as ProductId, not in the
     * URL. Each call creates its own request queue.
     */
    public void UpdateProduct(final int id) {

        showProgress(true);

        RequestQueue queue = Volley.newRequestQueue(this);
        // The body is built once, at the moment save is tapped. Form edits made while the request
        // is in flight are not sent.
        final String product_requestBody = getProduct(id);
        String URL_products = Constant.API_URL+"Products";

        StringRequest update_product = new StringRequest(Request.Method.PUT, URL_products,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Stays null if the reply cannot be parsed or lacks a key. The code
                            // then falls into the failure dialog, whose message would be empty.
                            String new_status = null;
                            if (response != null) {

                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // The value is discarded, but the call throws when "Value" is
                                    // missing, which skips reading Status and so counts as a
                                    // failure.
                                    jsonObject.getString("Value");
                                    new_status = jsonObject.getString("Status");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                Log.d("Inventory Status", "Inventory response: " + response.toString() + id);

                                // On success writeProduct stores the edit locally, and it finishes
                                // the screen only if that local write succeeds.
                                if (new_status != null && new_status.equals("Successful")) {

                                    writeProduct();

                                } else {
                                    // Re-enables the form before the failure dialog. That dialog's
                                    // only button just dismisses it, so the user must tap save
                                    // again.
                                    showProgress(false);

                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(EditProduct.this, R.style.MyDialogTheme);
                                    builder.setTitle("Action Failed!");
                                    builder.setMessage(new_status);
                                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            dialog.dismiss();

                                        }
                                    });


                                    android.app.AlertDialog dialog = builder.create();
                                    dialog.show();


                                }
                            }
                        }catch (Exception ex){
                            // Any other exception raised while handling the reply, including one
                            // from writeProduct, shows a toast and leaves for the product list.
                            ex.printStackTrace();
                            Toast.makeText(EditProduct.this, "There was an error while updating this product, please try again", Toast.LENGTH_SHORT).show();
                            Utilities.StartActivity(EditProduct.this, ViewProducts.class);
                            finish();
                        }
                    }
                },new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // Transport failures such as a timeout or no route are logged, shown in the shared
                // alert, and the form is re-enabled.
                Log.d("Inventory Error", "Inventory error: " + error.getMessage());
                ShowAlertBox("Network Error, Please try again");
                showProgress(false);
            }
        }
        ) {
            @Override
            public String getBodyContentType() {
                // The body is declared as UTF-8 JSON, matching the encoding used in getBody.
                return String.format("application/json; charset=utf-8");
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The client id and secret headers are attached to every update request.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {

                byte[] bs = null;

                try {

                    bs = product_requestBody == null ? null : product_requestBody.getBytes("utf-8");

                } catch (UnsupportedEncodingException uee)
                {

                    Log.e("Auth Error", "Auth error: " + uee.getMessage());
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s",product_requestBody, "utf-8");
                    showProgress(false);
                }
                return bs;
            }
        };

        // The first attempt waits 30000 ms. Volley's default retry count and backoff multiplier
        // then govern any further attempts.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        update_product.setRetryPolicy(policy);

        queue.add(update_product);
    }

    /**
     * Builds the PUT body from the current form plus the StoreId from preferences. Only the name
     * is trimmed. If put throws, the fields added so far are still returned. Android's JSONObject
     * drops a key whose value is null, so StoreId is left out when none is stored.
     */
    public String getProduct(int ProductId) {
        JSONObject productJson = new JSONObject();
        String storeId = prefs.getString("StoreId", null);

        try {


            productJson.put("StoreId", storeId);
            productJson.put("ProductId", ProductId);
            productJson.put("Manufacturer", edtManu.getText().toString());
            productJson.put("ProductName", edtProductName.getText().toString().trim());
            // With no barcode scanned on this screen, the product's existing SKU is sent.
            if (barcodeCaptureResult==null){
                // For example, with no scan and a null SKU, ProductCode is sent as an empty string
                // rather than being left out.
                productJson.put("ProductCode", product.getSku() == null ? "" : product.getSku());
            } else productJson.put("ProductCode", barcodeCaptureResult.rawValue);

            productJson.put("ActiveIngredient", edtActiveIng.getText().toString());
            productJson.put("Weight", edtWeight.getText().toString());

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return productJson.toString();
    }

    /**
     * Builds a different body: Module is fixed at 5, there is no ProductId, and the name has the
     * manufacturer appended. For example, "Aspirin" and "Maker" give "Aspirin Maker".
     */
    public String getProduct_local() {
        JSONObject productJson = new JSONObject();
        String storeId = prefs.getString("StoreId", null);
        prefs.getString("StoreLocationId", null);
        try {

            productJson.put("Module", 5);
            productJson.put("StoreId", storeId);
            productJson.put("Manufacturer", edtManu.getText().toString());
            productJson.put("ProductName", edtProductName.getText().toString()+" "+edtManu.getText().toString());
            // Needs barcodeCaptureResult to be non-null. Unlike getProduct, there is no
            // empty-code fallback here.
            productJson.put("ProductCode", barcodeCaptureResult.rawValue);
            productJson.put("ActiveIngredient", edtActiveIng.getText().toString());
            productJson.put("Weight", edtWeight.getText().toString());

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return productJson.toString();
    }

    /**
     * Opens the back camera scanner with autofocus, a beep and a centre tracker. The result
     * arrives asynchronously in the listener below.
     */
    private void startCapture() {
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
                                            // Stored before the duplicate check, so a null or
                                            // value-less scan result replaces any earlier accepted
                                            // scan.
                                            barcodeCaptureResult = barcode;
                                            // A scanned code already used by a stored product is
                                            // rejected, and the result is cleared so that save
                                            // keeps the product's own code.
                                            if (barcodeCaptureResult!=null && barcodeCaptureResult.rawValue!=null){
                                                // This local variable shadows the field, so the
                                                // product being edited is left untouched. The lookup
                                                // must return an object, and a non-null name marks
                                                // the code as taken.
                                                Product product = Utilities.getProduct(EditProduct.this,barcodeCaptureResult.rawValue);
                                                if (product.name!=null){
                                                    Toast.makeText(EditProduct.this,"Barcode already assigned to a product",Toast.LENGTH_LONG).show();
                                                    barcodeCaptureResult = null;
                                                }else{
                                                    // Only an accepted code changes the label. After a
                                                    // rejected scan the label keeps its previous text.
                                                    captureNew.setText("Value: " + barcode.rawValue);
                                                }

                                            }
                                        }
                                    }
                ).build();
        materialBarcodeScanner.startScan();
    }

    /**
     * Runs only after the server confirms the update. It mirrors the same form values into the
     * local store under the product's id.
     */
    public void writeProduct(){
        String barcode = product.getSku() == null ? "" : product.getSku();
        String productName = edtProductName.getText().toString().trim();
        String manufacturer = edtManu.getText().toString();
        String weight = edtWeight.getText().toString();
        String activeIng = edtActiveIng.getText().toString();
        // The code stays the product's own unless a barcode was accepted on this screen.
        if (barcodeCaptureResult!=null){
            barcode = barcodeCaptureResult.rawValue;
        }

        // Colon-joined record in the fixed order id, name, code, manufacturer, active ingredient,
        // weight. For example 12, "Aspirin", no barcode, "Maker", "ASA", "500mg" gives
        // "12:Aspirin::Maker:ASA:500mg".
        String productValues = product.productId+":"+productName+":"+barcode+":"+manufacturer+":"+activeIng+":"+weight;
        // Utilities.EditProduct reports whether the local write worked. Only on true does the
        // screen close and reopen the list.
        boolean success = Utilities.EditProduct(this, String.valueOf(product.productId),productValues);
        if(success){
            Toast.makeText(EditProduct.this, "Product Updated", Toast.LENGTH_SHORT).show();
            finish();
            Utilities.StartActivity(EditProduct.this, ViewProducts.class);
        }
        else Toast.makeText(EditProduct.this,"Action Failed", Toast.LENGTH_SHORT ).show();
    }

    /**
     * Removes the local record only after the server reported Value 1 for the delete.
     */
    public void deleteProduct(){
        boolean success = Utilities.DeleteProduct(this, String.valueOf(product.productId));
        if(success){
            // Progress is cleared only on local success. On failure the form stays dimmed behind
            // the toast.
            showProgress(false);
            Toast.makeText(EditProduct.this, "Product successfully deleted", Toast.LENGTH_SHORT).show();
            finish();
            Utilities.StartActivity(EditProduct.this, ViewProducts.class);
        }else{
            Toast.makeText(EditProduct.this, "Action Failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shared failure alert. Its button handler is empty, so pressing it only closes the dialog and
     * the user must repeat the action.
     */
    public void ShowAlertBox(String status) {


        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(EditProduct.this, R.style.MyDialogTheme);
        } else {
            builder = new AlertDialog.Builder(EditProduct.this);
        }
        builder.setTitle("Action Failed")
                .setMessage(status)
                .setPositiveButton("retry",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Sends a DELETE with the product id in the path and no body. The reply's integer Value
     * decides what happens next.
     */
    public void deleteProductItems() {

        showProgress(true);

        RequestQueue queue = Volley.newRequestQueue(this);
        String URL_deleteProduct = Constant.API_URL+"Products/"+product.productId;

        StringRequest delete_product = new StringRequest(Request.Method.DELETE, URL_deleteProduct,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                        if (response != null) {
                            // Defaults to 0, so an unparseable reply falls to the last branch and
                            // shows the Status text, which may be null.
                            int new_value = 0;
                            String new_status = null;
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                new_value = jsonObject.getInt("Value");
                                new_status = jsonObject.getString("Status");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                            // Value 2 means the server refused because inventories use this
                            // product. Closing that dialog leaves for the list, and the form is
                            // never re-enabled.
                            if (new_value == 2) {
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(EditProduct.this,R.style.MyDialogTheme);
                                } else {
                                    builder = new AlertDialog.Builder(EditProduct.this);
                                }
                                builder.setTitle("Cannot Delete Item")
                                        .setMessage("This product cannot be deleted because it has one or more inventories attached to it")
                                        .setPositiveButton("close",
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {

                                                        finish();
                                                        Utilities.StartActivity(EditProduct.this, ViewProducts.class);

                                                    }
                                                })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();

                            } else if (new_value == 1) {
                                // Value 1 is the only case that deletes locally. Any other value,
                                // such as 3, shows the returned Status instead.
                                deleteProduct();
                            } else {

                                ShowAlertBox(new_status);
                            }

                            Log.d("deleteInv", "deleteInv: " + response + " " + product.productId);
                        }
                    }
                },new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                NetworkResponse response = error.networkResponse;

                // Re-enables the form first, whichever message follows below.
                showProgress(false);

                // Maps HTTP status codes to messages: 503 gives the unavailable message and 504
                // the timeout message. Any other code, such as 500, gives the generic retry
                // message. When there is no response at all, for example after a socket timeout,
                // the timeout message is shown.
                if (response != null && response.data != null){
                    Integer statusCode = new Integer(response.statusCode);
                    // The error body is decoded with the platform default charset and is only
                    // logged.
                    String errorMsg = new String(response.data);
                    Log.i("log error", "error Message: " + errorMsg);

                    if(statusCode == 503) {
                        ShowAlertBox("Network Error, Please try again later");

                    }
                    else if(statusCode == 504) {
                        ShowAlertBox("Network Timed Out, Please try again");
                    }
                    else {

                        ShowAlertBox("Unable to Login, \nPlease try again later");
                    }

                }
                else {

                    ShowAlertBox("Network Timed Out, Please try again");

                }

                Log.e("get_location Error", "get error: " + error.getMessage());
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Same credentials as the update request. No content-type override is needed,
                // because a DELETE here carries no body.
                HashMap<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;
            }
        };

        // Same 30000 ms timeout and default retry settings as the update request.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        delete_product.setRetryPolicy(policy);

        queue.add(delete_product);

    }
}
