/*
 * Collects one stock entry from a form, checks it, sends it to the server as JSON and, on success,
 * writes it to the local database and, when connected, to Store Connect peers. Control runs from
 * the Save click through validate, which also sets expiryDateValue, to PostInventory, which builds
 * the body with getInventory and handles Volley's reply on the main thread. selectedProduct, set
 * only by a pick from the suggestion list, and myCalendar, set by the date picker, are the state
 * that validate, getInventory and the response handler all read. While a request is out, the form
 * stays dimmed and its buttons are blocked.
 */
package com.fenrevo.druginventory.Inventory;

import android.app.DatePickerDialog;
import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.NameValue;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Store_Connect.WroupClient;
import com.fenrevo.druginventory.Store_Connect.WroupService;
import com.fenrevo.druginventory.Store_Connect.common.messages.MessageWrapper;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds one inventory item: a product picked from the product list with its prices, quantity,
 * reorder level, packing type, expiry date and batch. Save posts it to the server and stores the
 * row locally under the server's new inventory id. It needs the device to be online.
 */
public class AddInventory extends AppCompatActivity implements View.OnClickListener {
    /**
     * The local store into which a successfully posted item is written.
     */
    InventoryDataSource inventoryDataSource;
    /**
     * The expiry in dd-MMM-yy form (day, US month abbreviation, two-digit year), set by validate,
     * or null when no date was picked; the local row and the peer message use it, while the server
     * body re-formats myCalendar.
     */
    String expiryDateValue;
    /**
     * Set only when a suggestion is picked; validate rejects it if the typed text no longer equals
     * its name.
     */
    Product selectedProduct;
    AutoCompleteTextView edtProduct;
    EditText edtSellingPrice, edtQuantity, edtCostPrice,
            edtReorderLevel, edtBatchName;
    /**
     * Starts as the moment the screen opened and afterwards holds the last picked date.
     */
    Calendar myCalendar;
    DatePickerDialog.OnDateSetListener date;
    Spinner spnPackingType;
    Button btnSave, btnCancel;
    SharedPreferences prefs;
    TextView txtDoB;
    ProgressBar pgrGen;
    LinearLayout form_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_inventory);
        inventoryDataSource = new InventoryDataSource(this);

        prefs = this.getSharedPreferences(
                Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);

        txtDoB = (TextView) findViewById(R.id.txtDoB);
        myCalendar = Calendar.getInstance();

        date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // Only year, month and day change, so the time of day from when the screen opened
                // stays and appears in the ISO expiry sent to the server.
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                // This text is only for display, in the device locale's medium style; the stored
                // and sent forms are built later from myCalendar.
                DateFormat displayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

                txtDoB.setText(displayFormat.format(myCalendar.getTime()));
            }

        };

        txtDoB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on the last picked date, or on today before any pick.
                DatePickerDialog dpDialog = new DatePickerDialog(
                        AddInventory.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar
                        .get(Calendar.MONTH), myCalendar
                        .get(Calendar.DAY_OF_MONTH));

                // Past dates cannot be picked as an expiry date.
                dpDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                dpDialog.show();
            }
        });

        pgrGen = (ProgressBar) findViewById(R.id.pgrGen);
        form_layout = (LinearLayout) findViewById(R.id.form_layout);
        edtSellingPrice = (EditText) findViewById(R.id.edtSellingPrice);
        edtBatchName = (EditText) findViewById(R.id.edtBatchName);
        edtCostPrice = (EditText) findViewById(R.id.edtCostPrice);
        edtQuantity = (EditText) findViewById(R.id.edtQuantity);
        edtReorderLevel = (EditText) findViewById(R.id.edtReorderLevel);
        spnPackingType = (Spinner) findViewById(R.id.spnPackingType);

        edtProduct = (AutoCompleteTextView) findViewById(R.id.edtProduct);
        // Suggestions come from the product file read by Utilities; with no file the list is
        // empty, no product can be picked, and validate always fails the product field.
        List<Product> products = Utilities.getProduct(AddInventory.this);
        ArrayAdapter<Product> adapter = new ArrayAdapter<Product>(this, android.R.layout.simple_dropdown_item_1line, products);
        edtProduct.setAdapter(adapter);
        edtProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the Product object itself, so its productId and name are used later rather
                // than the typed text.
                selectedProduct = (Product) parent.getItemAtPosition(position);
            }
        });

        LoadPackageType();

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The home arrow shown here is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unlike Cancel, the up arrow closes the screen without starting InventoryList.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true when any field failed, as EditInventory's validate does, with the product
     * picked from the list checked first.
     */
    private boolean validate() {

        boolean cancel = false;
        // Each failing field overwrites focusView, so the last failing field in check order takes
        // focus, with quantity checked last.
        View focusView = null;

        edtProduct.setError(null);
        // Catches both a missing pick and text edited after a pick: picking a product and then
        // adding a letter makes the text differ from selectedProduct.name.
        if (selectedProduct == null || !edtProduct.getText().toString().equals(selectedProduct.name)) {
            edtProduct.setError("Product field is required");
            focusView = edtProduct;
            cancel = true;
        }

        edtSellingPrice.setError(null);
        String sellingPrice = edtSellingPrice.getText().toString();

        edtCostPrice.setError(null);
        String costPrice = edtCostPrice.getText().toString();

        // Only the first failing price check is reported, and the comparison runs only when both
        // prices are filled.
        if (TextUtils.isEmpty(sellingPrice)) {
            edtSellingPrice.setError("SellingPrice field is required");
            focusView = edtSellingPrice;
            cancel = true;
        } else if (TextUtils.isEmpty(costPrice)) {
            edtCostPrice.setError("CostPrice field is required");
            focusView = edtCostPrice;
            cancel = true;
        } else if (Double.valueOf(sellingPrice) < Double.valueOf(costPrice)) {
            edtSellingPrice.setError("Selling Price must be higher the Cost Price");
            focusView = edtCostPrice;
            cancel = true;
        }

        edtReorderLevel.setError(null);
        String reorderLevel = edtReorderLevel.getText().toString();

        if (TextUtils.isEmpty(reorderLevel)) {
            edtReorderLevel.setError("Reorder Level field is required");
            focusView = edtReorderLevel;
            cancel = true;
        }

        // The expiry is settled here, between clearing quantity's error and reading it; the expiry
        // itself never fails validation.
        edtQuantity.setError(null);

        // No date picked leaves the expiry out, locally and in the body sent.
        if (txtDoB.getText().length() < 1) {
            expiryDateValue = null;
        } else {
            // Day, US-English month abbreviation and two-digit year; this string is what
            // createInventory and the peer message receive.
            SimpleDateFormat sdfServer = new SimpleDateFormat("dd-MMM-yy", Locale.US);
            expiryDateValue = sdfServer.format(myCalendar.getTime());
        }

        String quantity = edtQuantity.getText().toString();

        if (TextUtils.isEmpty(quantity)) {
            edtQuantity.setError("Quantity field is required");
            focusView = edtQuantity;
            cancel = true;
        }
        if (cancel) {
            // focusView is never null here, because every branch that sets cancel also sets
            // focusView.
            focusView.requestFocus();
        }

        // Returns true on failure. It must run before getInventory and the success handler, since
        // both read the expiryDateValue it sets.
        return cancel;
    }

    private void LoadPackageType() {
        // 1 packet 2 carton and 3 satchet
        List<NameValue> mList = new ArrayList<NameValue>();
        // Each item pairs getPacketType's name with its id. The id is what getValue yields for the
        // saved and sent PackingType, and the first item, id 1, starts selected.
        for (int pckType = 1; pckType <= 3; pckType++) {
            NameValue mV = new NameValue();
            mV.setName(Utilities.getPacketType(pckType));
            mV.setValue(pckType);
            mList.add(mV);
        }
        ArrayAdapter<NameValue> arrayAdapter = new ArrayAdapter<NameValue>(AddInventory.this,
                R.layout.spinner_item, mList);
        arrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnPackingType.setAdapter(arrayAdapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                // StartActivity already applies the forward slide; the overridePendingTransition
                // call after it replaces that with the back slide.
                finish();
                Utilities.StartActivity(AddInventory.this, InventoryList.class);
                overridePendingTransition(R.anim.back_in, R.anim.back_out);
                break;
            case R.id.btnSave:

                // validate returns true on failure, hence the negation; the online check comes
                // afterwards, so field errors show even when offline.
                if (!validate()) {

                    if (Utilities.isDeviceOnline(AddInventory.this)) {
                        PostInventory();
                    } else {
                        Toast.makeText(AddInventory.this, "Internet connection is required!",
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
        }
    }

    /**
     * Blocking both buttons stops a second Save from posting the same item again, and stops Cancel
     * from leaving while a request is pending.
     */
    private void showProgress(final boolean show) {
        if (show) {
            pgrGen.setVisibility(View.VISIBLE);
            form_layout.setAlpha(.5f);
            btnSave.setClickable(false);
            btnCancel.setClickable(false);
        } else {
            pgrGen.setVisibility(View.GONE);
            form_layout.setAlpha(1);
            btnCancel.setClickable(true);
            btnSave.setClickable(true);
        }
    }

    // post a new inventory to the server, then store it locally under the server's id
    public void PostInventory() {
        showProgress(true);
        // A new request queue is made on each call.
        RequestQueue queue = Volley.newRequestQueue(this);
        // The body is built once here, so edits after pressing Save don't change what is sent;
        // selectedProduct must be set, which a passing validate ensures.
        final String inventory_requestBody = getInventory();

        String URL_postInventory = Constant.API_URL + "postinventory";

        StringRequest create_inventory = new StringRequest(Request.Method.POST, URL_postInventory,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String new_status = null;
                            int new_value = 0;
                            if (response != null) {
                                Log.d("Inventory Status", "Inventory response: " + response.toString());

                                // A reply that is not JSON, or that lacks Value or Status, leaves
                                // new_status null and leads to the failure dialog.
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    new_value = jsonObject.getInt("Value");
                                    new_status = jsonObject.getString("Status");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Only an exact "Successful" counts; any other status text becomes
                                // the dialog's message.
                                if (new_status != null && new_status.equals("Successful")) {

                                    NameValue packingType = (NameValue) spnPackingType.getSelectedItem();
                                    // Stores the row under the server's Value as its inventory id,
                                    // with the store ids parsed from preference text. A missing
                                    // StoreId or StoreLocationId throws, which the outer catch
                                    // turns into the error toast.
                                    inventoryDataSource.createInventory(selectedProduct.productId,
                                            Integer.parseInt(edtQuantity.getText().toString()),
                                            Integer.valueOf(prefs.getString("StoreLocationId", null)),
                                            Integer.valueOf(prefs.getString("StoreId", null)),
                                            edtSellingPrice.getText().toString(),
                                            edtCostPrice.getText().toString(), "",
                                            edtReorderLevel.getText().toString(),
                                            packingType.getValue(), new_value, 1, 1, expiryDateValue,
                                            edtBatchName.getText().toString(), selectedProduct.name);
                                    // The new stock goes to the Store Connect peers too (Module 1).
                                    SharedPreferences prefs_store_connect = getSharedPreferences(Constant.PREFERENCE_CONNECT, MODE_PRIVATE);
                                    if (prefs_store_connect.getBoolean("Connected", false)) {
                                        // Rebuilds the body from the current fields and adds
                                        // Module 1. ExpiryDate is overwritten with the dd-MMM-yy
                                        // form, and when no date was picked, putting null removes
                                        // the key.
                                        JSONObject stock = new JSONObject(getInventory());
                                        stock.put("Module", 1);
                                        stock.put("ExpiryDate", expiryDateValue);
                                        MessageWrapper normalMessage = new MessageWrapper();
                                        normalMessage.setMessage(stock.toString());
                                        normalMessage.setMessageType(MessageWrapper.MessageType.NORMAL);
                                        // With the Admin flag the message goes out through
                                        // WroupService, otherwise through WroupClient; both are
                                        // asked to send it to all clients.
                                        if (prefs_store_connect.getBoolean("Admin", false)) {
                                            WroupService.getInstance(getApplicationContext()).sendMessageToAllClients(normalMessage);
                                        } else {
                                            WroupClient.getInstance(getApplicationContext()).sendMessageToAllClients(normalMessage);
                                        }
                                    }
                                    // On success, the list opens and this screen finishes, so the
                                    // progress is never hidden.
                                    Utilities.StartActivity(AddInventory.this, InventoryList.class);
                                    AddInventory.this.finish();
                                    Toast.makeText(AddInventory.this, "Inventory Added", Toast.LENGTH_SHORT).show();
                                } else {
                                    showProgress(false);
                                    // The Retry button only dismisses the dialog. Retrying means
                                    // pressing Save again, which the re-enabled buttons allow.
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(AddInventory.this, R.style.MyDialogTheme);
                                    builder.setTitle("Action Failed!");
                                    builder.setMessage(new_status);
                                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    android.app.AlertDialog dialog = builder.create();
                                    dialog.show();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception in handling, including one from the local write or the
                            // peer send, ends on the inventory list, even when the server has
                            // already accepted the item.
                            e.printStackTrace();
                            Toast.makeText(AddInventory.this,
                                    "There was an error while adding this inventory, please try again",
                                    Toast.LENGTH_SHORT).show();
                            Utilities.StartActivity(AddInventory.this,
                                    InventoryList.class);
                            AddInventory.this.finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Reached after the retry times out or on a non-2xx reply; the form is re-enabled
                // so Save can be pressed again.
                Log.d("Inventory Error", "Inventory error: " + error.getMessage());

                ShowAlertBox("Network Error, Please try again");
                showProgress(false);
            }
        }
        )
        {
            @Override
            public String getBodyContentType(){
                // The same JSON type is given both as the body content type and as an explicit
                // header.
                return String.format("application/json; charset=utf-8");
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();

                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Sends the body captured when PostInventory started, encoded as UTF-8.
                    return inventory_requestBody == null ? null : inventory_requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", inventory_requestBody, "utf-8");
                    return null;
                }
            }
        };
        // The first attempt waits 30 s, and one retry is allowed. With multiplier 1.0, Volley adds
        // the current timeout to itself, so the retry waits 60 s, up to about 90 s in all before
        // onErrorResponse.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        create_inventory.setRetryPolicy(policy);
        queue.add(create_inventory);
    }

    /**
     * The body of postinventory as SyncService builds it, with the picked expiry date (in the form
     * EditInventory sends) and the batch name.
     */
    public String getInventory() {

        JSONObject inventoryJson = new JSONObject();
        try {
            // selectedProduct must be set, as it is after a passing validate.
            inventoryJson.put("ProductId", selectedProduct.productId);
            inventoryJson.put("SellingPrice", edtSellingPrice.getText().toString());
            inventoryJson.put("CostPrice", edtCostPrice.getText().toString());
            inventoryJson.put("ReorderLevel", edtReorderLevel.getText().toString());
            // Quantity goes out as a number, but the prices and reorder level go out as the raw
            // typed text, for example "12.50".
            inventoryJson.put("Quantity", Integer.parseInt(edtQuantity.getText().toString()));
            inventoryJson.put("PackingType", ((NameValue) spnPackingType.getSelectedItem()).getValue());
            // The store ids are kept as text in preferences and sent as integers.
            inventoryJson.put("StoreId", Integer.valueOf(prefs.getString("StoreId", null)));
            inventoryJson.put("StoreLocationId", Integer.valueOf(prefs.getString("StoreLocationId", null)));
            // expiryDateValue only decides whether the key is present; the value is re-formatted
            // from myCalendar as a local date and time without a zone.
            if (expiryDateValue != null) {
                SimpleDateFormat sdfServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                inventoryJson.put("ExpiryDate", sdfServer.format(myCalendar.getTime()));
            }
            // An empty batch field is sent as an empty string.
            inventoryJson.put("BatchName", edtBatchName.getText().toString());

        } catch (JSONException e1) {
            // A JSONException is only logged, and the partly filled object is still returned.
            e1.printStackTrace();
        }

        return inventoryJson.toString();
    }

    public void ShowAlertBox(String status) {
        AlertDialog.Builder builder;
        // Lollipop and later use MyDialogTheme; older versions use the default dialog style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Action Failed")
                .setMessage(status)
                .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                    // The button has no action of its own; pressing it only closes the dialog.
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
