/*
 * Lets the user change or remove one inventory row whose current values arrive as intent extras,
 * keeping the server copy, the local InventoryDataSource and any Store Connect peers in step. Save
 * runs validate() first, which checks the form and also sets expiryDateValue and possibly clears
 * myCalendar. Only then does UpdateInventory() send a PUT built by getInventory(). On a
 * "Successful" status it writes the same values locally and broadcasts getUpdated_local(). Delete
 * asks for confirmation, sends a DELETE, and removes the local row only when the server answers
 * with Value 1. The spinner listener, the date picker and validate() share selectedPackingType,
 * myCalendar and expiryDateValue, so the request builders read whatever those last held.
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
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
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
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.NameValue;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Store_Connect.WroupClient;
import com.fenrevo.druginventory.Store_Connect.WroupService;
import com.fenrevo.druginventory.Store_Connect.common.messages.MessageWrapper;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the save and cancel buttons and the delete icon;
 * onClick tells them apart by view id.
 */
public class EditInventory extends AppCompatActivity implements View.OnClickListener {
    InventoryDataSource inventoryDataSource;
    private Barcode barcodeResult;
    public static final String BARCODE_KEY = "BARCODE";
    /**
     * Server id of the row being edited, taken from the intent. It is parsed as a long before any
     * click is handled, put into both JSON bodies and appended to the delete URL.
     */
    String inventoryServerId = "";
    /**
     * packingTypeIntent is the numeric packing type from the intent, read by LoadPackageTyoe.
     * expiryDateValue is set by validate() to a dd-MMM-yy string, or to null when no date is
     * shown, and is what the local update stores.
     */
    String packingTypeIntent, expiryDateValue;
    /**
     * Written only by the spinner's selection listener. getInventory, getUpdated_local and the
     * local update all call getValue() on it.
     */
    NameValue selectedPackingType;
    TextView edtProduct;
    EditText edtSellingPrice, edtQuantity, edtCostPrice,
            edtReorderLevel, edtBatchName;
    /**
     * Holds the expiry date the requests send. validate() sets it to null when the date label is
     * empty, and the picker's click handler recreates it in that case.
     */
    Calendar myCalendar;
    DatePickerDialog.OnDateSetListener date;
    Spinner spnPackingType;
    Button btnSave, btnCancel;
    /**
     * prefs supplies StoreId for the request body. prefs_store_connect holds the Connected and
     * Admin flags that decide whether and how an update is broadcast.
     */
    SharedPreferences prefs, prefs_store_connect;
    TextView txtDoB;
    ProgressBar pgrGen;
    LinearLayout form_layout;
    ImageView imgBarcode, delete;
    Product product;

    /**
     * Assigned only when a successful update is broadcast: the service when this device is Admin,
     * the client otherwise.
     */
    private WroupClient wroupClient;
    private WroupService wroupService;


    /**
     * Finds the views, fills the form from the intent extras, seeds the calendar from the existing
     * expiry date, builds the packing type spinner and wires the buttons and toolbar.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_inventory);
        inventoryDataSource = new InventoryDataSource(this);
        edtSellingPrice = (EditText) findViewById(R.id.edtSellingPrice);


        prefs = this.getSharedPreferences(
                Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);

        txtDoB = (TextView) findViewById(R.id.txtDoB);
        myCalendar = Calendar.getInstance();

        // Copies the picked year, month and day into myCalendar, leaving its time of day as it
        // was. The label gets a locale medium-style rendering, but the requests format the date
        // from myCalendar itself, so the label's text matters only for being empty or not.
        date = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                myCalendar.set(Calendar.YEAR, year);
                myCalendar.set(Calendar.MONTH, monthOfYear);
                myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                DateFormat displayFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

                txtDoB.setText(displayFormat.format(myCalendar.getTime()));
            }

        };

        txtDoB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // myCalendar is null here after a save attempt with no date shown, because
                // validate() cleared it, so a fresh calendar at the current date is made.
                if (myCalendar == null) myCalendar = Calendar.getInstance();
                DatePickerDialog dpDialog = new DatePickerDialog(
                        EditInventory.this, date, myCalendar
                        .get(Calendar.YEAR), myCalendar
                        .get(Calendar.MONTH), myCalendar
                        .get(Calendar.DAY_OF_MONTH));

                // Dates before the current moment can't be chosen in the picker.
                dpDialog.getDatePicker().setMinDate(System.currentTimeMillis());
                dpDialog.show();
            }
        });

        prefs_store_connect = this.getSharedPreferences(
                Constant.PREFERENCE_CONNECT, Context.MODE_PRIVATE);

        pgrGen = (ProgressBar) findViewById(R.id.pgrGen);

        form_layout = (LinearLayout) findViewById(R.id.form_layout);
        delete = (ImageView) findViewById(R.id.delete_inv);
        edtBatchName = (EditText) findViewById(R.id.edtBatchName);
        edtCostPrice = (EditText) findViewById(R.id.edtCostPrice);
        edtProduct = (TextView) findViewById(R.id.edtProduct);
        edtQuantity = (EditText) findViewById(R.id.edtQuantity);
        edtReorderLevel = (EditText) findViewById(R.id.edtReorderLevel);
        spnPackingType = (Spinner) findViewById(R.id.spnPackingType);

        String productIdIntent = getIntent().getStringExtra("productId");
        String batchNameIntent = getIntent().getStringExtra("batchName");
        String sellingIntent = getIntent().getStringExtra("sellingPrice");
        String costPriceIntent = getIntent().getStringExtra("costPrice");
        String quantityIntent = getIntent().getStringExtra("quantity");
        String reorderLevelIntent = getIntent().getStringExtra("reorderLevel");
        String expiryDateIntent = getIntent().getStringExtra("ExpiryDate");
        // The extra can be the literal text "null" as well as absent; both are treated as no
        // expiry date.
        if(expiryDateIntent != null && !expiryDateIntent.equals("null")){
            txtDoB.setText(expiryDateIntent);
            // The calendar starts at the row's expiry date, so saving without picking keeps it.
            try {
                // The pattern must match the dd-MMM-yy text that validate() stores locally, for
                // example "05-Mar-25". A parsed date has a time of 00:00:00. If parsing fails, the
                // calendar keeps the current date and time.
                myCalendar.setTime(new SimpleDateFormat("dd-MMM-yy", Locale.US).parse(expiryDateIntent));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }else{
            // Left empty, so saving without picking a date sends and stores no expiry date.
            txtDoB.setHint("Not Available");
        }

        Log.d("expir_", "expir_:"+ expiryDateIntent);

        // Must be read before LoadPackageTyoe() runs below, since the spinner is built from this
        // value.
        packingTypeIntent = getIntent().getStringExtra("packingType");
        inventoryServerId = getIntent().getStringExtra("inventoryServerId");

        edtSellingPrice.setText(sellingIntent);
        edtCostPrice.setText(costPriceIntent);
        edtBatchName.setText(batchNameIntent);
        edtQuantity.setText(quantityIntent);
        edtReorderLevel.setText(reorderLevelIntent);

        Product product = Utilities.getProductById(this, productIdIntent);

        edtProduct.setText(product.name);


        // Builds the spinner from packingTypeIntent; the selection listener it installs is the
        // only place selectedPackingType is set.
        LoadPackageTyoe();

        btnSave = (Button) findViewById(R.id.btnSave);
        btnSave.setOnClickListener(this);

        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        delete.setOnClickListener(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    /**
     * Returns a new US-locale Calendar set to the given date.
     */
    public static Calendar getCalendar(Date date) {
        Calendar cal = Calendar.getInstance(Locale.US);
        cal.setTime(date);
        return cal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow only closes this screen.
        if (item.getItemId() == android.R.id.home) {  //handle menu
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Returns true when there is an error, so callers proceed on false. Every check runs, so all
     * failing fields show their messages. Besides checking, it sets expiryDateValue and may clear
     * myCalendar, which the save path depends on.
     */
    private boolean validate() {

        boolean cancel = false;
        View focusView = null;


        edtSellingPrice.setError(null);
        String sellingPrice = edtSellingPrice.getText().toString();


        edtCostPrice.setError(null);
        String costPrice = edtCostPrice.getText().toString();


        // The price checks form one chain, so only the first of the three price problems is
        // reported.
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

        edtQuantity.setError(null);

        // The label is empty only when the intent had no date and none was picked, since the "Not
        // Available" hint is not text. A picked 5 March 2025 becomes "05-Mar-25".
        if (txtDoB.getText().length() < 1) {
            expiryDateValue = null;
        } else {
            SimpleDateFormat sdfServer = new SimpleDateFormat("dd-MMM-yy", Locale.US);

            expiryDateValue = sdfServer.format(myCalendar.getTime());
        }

        // Clearing the calendar makes getInventory and getUpdated_local leave ExpiryDate out of
        // their JSON.
        if (txtDoB.getText().length() < 1) {
            myCalendar = null;
        }

        String quantity = edtQuantity.getText().toString();

        if (TextUtils.isEmpty(quantity)) {
            edtQuantity.setError("Quantity field is required");
            focusView = edtQuantity;
            cancel = true;
        }
        // Each path that sets cancel also sets focusView, so it is non-null here, and it points at
        // the last field that failed.
        if (cancel) {

            // There was an error; focus the last form field that failed.
            focusView.requestFocus();
        }

        return cancel;
    }
    /**
     * Lists the row's current packing type first, then every other type among 1, 2 and 3, and
     * selects the first entry so the current type stays chosen. Any exception, such as a null or
     * non-numeric packingTypeIntent, is caught and leaves the spinner without an adapter and
     * selectedPackingType null.
     */
    @SuppressWarnings("unchecked")

    private void LoadPackageTyoe() {

        try {
            List<NameValue> mList = new ArrayList<NameValue>();
            NameValue mV0 = new NameValue();

            // The first entry's name comes from Utilities.getPacketType. For type 2 the list is
            // that name, then Packet, then Satchet; for an out-of-range type such as 4, all three
            // fixed entries follow it, giving four.
            int pckType = Integer.parseInt(packingTypeIntent);
            mV0.setName(Utilities.getPacketType(pckType));
            mV0.setValue(pckType);
            mList.add(mV0);
            // 1 packet 2 carton and 3 satchet
            if (pckType != 1) {
                NameValue mV1 = new NameValue();
                mV1.setName("Packet");
                mV1.setValue(1);
                mList.add(mV1);
            }
            if (pckType != 2) {
                NameValue mV2 = new NameValue();
                mV2.setName("Carton");
                mV2.setValue(2);
                mList.add(mV2);
            }
            if (pckType != 3) {
                NameValue mV3 = new NameValue();
                mV3.setName("Satchet");
                mV3.setValue(3);
                mList.add(mV3);
            }

            ArrayAdapter<NameValue> arrayAdapter = new ArrayAdapter<NameValue>(EditInventory.this,
                    R.layout.spinner_item, mList);
            arrayAdapter
                    .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spnPackingType.setAdapter(arrayAdapter);
            spnPackingType
                    .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        @Override
                        public void onItemSelected(AdapterView<?> parent,
                                                   View view, int pos, long l) {

                            // The request builders read the value of this object, so whatever the
                            // spinner last reported is what gets saved.
                            selectedPackingType = (NameValue) parent.getItemAtPosition(pos);


                        }


                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
            // Position 0 is always the row's current type, so an untouched spinner keeps it.
            spnPackingType.setSelection(0);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onClick(View v) {
        // fails fast when the inventory id is not numeric
        Long.parseLong(inventoryServerId);
        switch (v.getId()) {
            case R.id.btnCancel:
                // The list screen is started after finishing this one, with the reverse transition
                // animation.
                finish();
                Utilities.StartActivity(EditInventory.this, InventoryList.class);
                overridePendingTransition(R.anim.back_in, R.anim.back_out);
                break;
            case R.id.btnSave:

                // validate() returns false when the form has no errors.
                if (!validate()) {

                    if (Utilities.isDeviceOnline(EditInventory.this)) {
                        UpdateInventory();
                    } else {
                        Toast.makeText(EditInventory.this, "Internet connection is required!",
                                Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.delete_inv:
                if (Utilities.isDeviceOnline(EditInventory.this)) {

                    AlertDialog.Builder builder;
                    // On API 21 and above the dialog uses the app's dialog theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
                    } else {
                        builder = new AlertDialog.Builder(this);
                    }
                    builder.setTitle("Delete Inventory")
                            .setMessage("Are you sure you want to delete this item???")
                            .setPositiveButton("Procced", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    // The delete request is sent only after the user confirms; the
                                    // dialog has no negative button.
                                    deleteInventory();

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();


                } else {
                    Toast.makeText(EditInventory.this, "Internet connection is required", Toast.LENGTH_SHORT).show();

                }
                break;
        }
    }

    /**
     * While a request is out, the form is dimmed to half opacity and the save and cancel buttons
     * stop responding, which blocks a second submit.
     */
    private void showProgress(final boolean show) {
       /*
       check if the progress should be shown
        */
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
    // update an existing inventory on the server, then locally
    public void UpdateInventory() {
        // The flow is: PUT the form as JSON; on a "Successful" status update the local row,
        // broadcast to peers if connected, and return to the list; on any other status show that
        // status in a dialog; on a network error show an alert and re-enable the form.
        showProgress(true);
        RequestQueue queue = Volley.newRequestQueue(this);
        // The body is built once, here, so it reflects the form as it was when save was pressed.
        final String inventory_requestBody = getInventory();

        String URL_inventories = Constant.API_URL + "Inventories";

        StringRequest update_inventory = new StringRequest(Request.Method.PUT, URL_inventories,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            String new_status = null;
                            if (response != null) {
                                Log.d("Inventory Status", "Inventory response: " + response.toString());

                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // The result is unused, but if "Value" is missing the
                                    // JSONException skips the Status read, new_status stays null,
                                    // and the failure dialog is shown.
                                    jsonObject.getString("Value");
                                    new_status = jsonObject.getString("Status");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                if (new_status != null && new_status.equals("Successful")) {

                                    long inventServerId = Long.parseLong(inventoryServerId);
                                    // Quantity is parsed as an int here, while validate() only
                                    // checks that it is present. A value such as "2.5" throws, and
                                    // the outer catch shows the error toast and returns to the
                                    // list after the server has already accepted the change.
                                    inventoryDataSource.updateInventory(inventServerId,
                                            Integer.parseInt(edtQuantity.getText().toString()),
                                            edtSellingPrice.getText().toString(),
                                            edtCostPrice.getText().toString(),
                                            edtReorderLevel.getText().toString(),
                                            selectedPackingType.getValue(), 1, expiryDateValue);
                                    // The change goes to the Store Connect peers too.
                                    if (prefs_store_connect.getBoolean("Connected", false)) {
                                        MessageWrapper normalMessage = new MessageWrapper();
                                        normalMessage.setMessage(getUpdated_local());
                                        normalMessage.setMessageType(MessageWrapper.MessageType.NORMAL);
                                        // An Admin device sends through the service instance, any
                                        // other device through the client instance, each to all of
                                        // its clients.
                                        if (prefs_store_connect.getBoolean("Admin", false)) {
                                            wroupService = WroupService.getInstance(getApplicationContext());
                                            wroupService.sendMessageToAllClients(normalMessage);
                                        } else {
                                            wroupClient = WroupClient.getInstance(getApplicationContext());
                                            wroupClient.sendMessageToAllClients(normalMessage);
                                        }
                                    }
                                    Utilities.StartActivity(EditInventory.this, InventoryList.class);
                                    EditInventory.this.finish();
                                    Toast.makeText(EditInventory.this, "Inventory Updated", Toast.LENGTH_SHORT).show();
                                } else {
                                    showProgress(false);
                                    // Creating alert Dialog with one Button
                                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(EditInventory.this, R.style.MyDialogTheme);

                                    //show dialog
                                    builder.setTitle("Action Failed!");
                                    // new_status is null when the response lacked a usable Status,
                                    // which gives the dialog no message.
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
                            e.printStackTrace();
                            Toast.makeText(EditInventory.this,
                                    "There was an error while updating this inventory, please try again",
                                    Toast.LENGTH_SHORT).show();
                            Utilities.StartActivity(EditInventory.this,
                                    InventoryList.class);
                            EditInventory.this.finish();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("Inventory Error", "Inventory error: " + error.getMessage());

                // A network failure keeps the user on the form with their edits, and the progress
                // state is cleared so they can save again.
                ShowAlertBox("Network Error, Please try again");
                showProgress(false);
            }
        }
        )
        {
            @Override
            public String getBodyContentType(){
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
                    // getInventory() returns a JSON string, so the body is its UTF-8 bytes.
                    return inventory_requestBody == null ? null : inventory_requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("Auth Error", "Auth error: " + uee.getMessage());
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", inventory_requestBody, "utf-8");
                    showProgress(false);
                    return null;
                }
            }


        };
        int socketTimeout = 30000;//30 seconds
        // Volley's DefaultRetryPolicy allows one retry and grows the timeout by the multiplier:
        // the first attempt waits 30 s, and the retry waits 30 + 30 × 1.0 = 60 s.
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        update_inventory.setRetryPolicy(policy);
        queue.add(update_inventory);
    }

    /**
     * Builds the server body. Prices, reorder level and quantity are sent as the raw field text,
     * PackingType as the spinner value, and StoreId from prefs. With the Android JSONObject,
     * putting a null StoreId leaves the key out.
     */
    public String getInventory() {

        JSONObject inventoryJson = new JSONObject();
        String storeId = prefs.getString("StoreId", null);
        try {
            inventoryJson.put("StoreId", storeId);
            inventoryJson.put("InventoryId", inventoryServerId);

            inventoryJson.put("SellingPrice", edtSellingPrice.getText().toString());
            inventoryJson.put("CostPrice", edtCostPrice.getText().toString());
            inventoryJson.put("ReorderLevel", edtReorderLevel.getText().toString());
            inventoryJson.put("Quantity", edtQuantity.getText().toString());
            inventoryJson.put("PackingType", selectedPackingType.getValue());

            // The server format carries a time part taken from myCalendar. A date parsed from the
            // intent gives "2025-03-05T00:00:00". A date picked in the dialog keeps the time of
            // day the calendar was created with, since the picker only sets year, month and day.
            if (myCalendar != null && !TextUtils.isEmpty(txtDoB.getText().toString())) {
                SimpleDateFormat sdfServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);

                inventoryJson.put("ExpiryDate", sdfServer.format(myCalendar.getTime()));
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        return inventoryJson.toString();
    }
    /**
     * Builds the peer message with the same fields as the server body, tagged with Module 3, but
     * without StoreId. The expiry uses the dd-MMM-yy form that the local store and onCreate use.
     */
    public String getUpdated_local() {

        JSONObject inventoryJson = new JSONObject();

        try {
            inventoryJson.put("Module", 3);
            inventoryJson.put("InventoryId", inventoryServerId);
            inventoryJson.put("SellingPrice", edtSellingPrice.getText().toString());
            inventoryJson.put("CostPrice", edtCostPrice.getText().toString());
            inventoryJson.put("ReorderLevel", edtReorderLevel.getText().toString());
            inventoryJson.put("Quantity", edtQuantity.getText().toString());
            inventoryJson.put("PackingType", selectedPackingType.getValue());

            // After validate() the calendar is null exactly when the label was empty, so this
            // single check matches the two checks in getInventory.
            if(myCalendar != null) {
                SimpleDateFormat sdfServer = new SimpleDateFormat("dd-MMM-yy", Locale.US);

                inventoryJson.put("ExpiryDate", sdfServer.format(myCalendar.getTime()));
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return inventoryJson.toString();
    }
    /**
     * Shows a failure dialog with the given text. Its retry button only closes the dialog; nothing
     * is resent.
     */
    public void ShowAlertBox(String status) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Action Failed")
                .setMessage(status)
                .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * Sends a DELETE for this row. A response with Value 2 reports that the row can't be deleted
     * because of linked sales and returns to the list when closed. Value 1 removes the local row
     * and returns to the list. Anything else shows the response's Status text.
     */
    public void deleteInventory() {
        showProgress(true);

        final RequestQueue queue = Volley.newRequestQueue(this);

        String URL_deleteInventory = Constant.API_URL + "Inventories/" + inventoryServerId;
        StringRequest delete_inventory = new StringRequest(Request.Method.DELETE, URL_deleteInventory,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        String new_status = null;
                        if (response != null) {

                            int new_value = 0;

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // If "Value" is missing or not an int, the exception also skips
                                // the Status read, leaving new_value 0 and new_status null, which
                                // falls to the final else.
                                new_value = jsonObject.getInt("Value");
                                new_status = jsonObject.getString("Status");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // 2 and 1 are the only values acted on; 0 from a failed parse, or any
                            // other number, shows ShowAlertBox with whatever Status was read.
                            if (new_value == 2) {
                                AlertDialog.Builder builder;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    builder = new AlertDialog.Builder(EditInventory.this, R.style.MyDialogTheme);
                                } else {
                                    builder = new AlertDialog.Builder(EditInventory.this);
                                }
                                builder.setTitle("Cannot Delete Item")
                                        .setMessage("This inventory item cannot be deleted because it has one or more sales transactions attached to it")
                                        .setPositiveButton("close", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                EditInventory.this.finish();
                                                Utilities.StartActivity(EditInventory.this, InventoryList.class);

                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            } else if (new_value == 1) {

                                long inventId = Long.parseLong(inventoryServerId);
                                inventoryDataSource.deleteEntry(inventId);
                                showProgress(false);
                                EditInventory.this.finish();
                                Utilities.StartActivity(EditInventory.this, InventoryList.class);
                                Toast.makeText(EditInventory.this, "Inventory successfully deleted",
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                ShowAlertBox(new_status);
                            }

                            Log.d("deleteInv", "deleteInv: " + response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // An error with an HTTP response is shown by status code: 503 and 504 get their
                // own messages, and any other code a generic one. Without a response, such as
                // after a timeout, the timeout message is shown.
                NetworkResponse response = error.networkResponse;
                showProgress(false);

                if (response != null && response.data != null) {
                    Integer statusCode = new Integer(response.statusCode);
                    String errorMsg = new String(response.data);

                    Log.i("log error", "error Message: " + errorMsg);
                    if (statusCode == 503) {
                        ShowAlertBox("Network Error, Please try again later");
                    } else if (statusCode == 504) {
                        ShowAlertBox("Network Timed Out, Please try again");
                    } else {

                        ShowAlertBox("Unable to Login, \nPlease try again later");
                    }
                } else {

                    ShowAlertBox("Network Timed Out, Please try again");
                }
                Log.e("get_location Error", "get error: " + error.getMessage());
            }
        }
        )
        {
            // Only headers are overridden because the DELETE sends no body; the id travels in the
            // URL.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;
            }
        };
        // Same timeout and single retry as the update, so the retry waits 60 s.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1.0f);
        delete_inventory.setRetryPolicy(policy);
        queue.add(delete_inventory);
    }

}
