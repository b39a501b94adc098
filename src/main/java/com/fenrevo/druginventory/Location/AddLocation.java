/*
 * Registers a new store location with the server and, once the server accepts it, saves it locally
 * with the id the server returned. onCreate opens the preferences, wires up the views and sets
 * this activity as the button's click handler. A tap runs validate, checks that the device is
 * online, builds the JSON body with getLocation and posts it through Volley. On success the
 * response listener stores the location through LocationDataSource, then opens ManageLocation. On
 * failure it restores the form with showProgress(false) and shows a dialog. The name and address
 * fields are read twice: once when the body is built and again when the location is saved locally.
 */
package com.fenrevo.druginventory.Location;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrevo.druginventory.DataSource.LocationDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddLocation extends AppCompatActivity implements View.OnClickListener {

    public static final String Name = "location";
    LinearLayout location_layout;
    EditText edtName;
    EditText edtAddress;
    ProgressBar pgrGen;
    Button button;
    /**
     * Opened in onCreate. getLocation reads StoreId and StoreLocationId from it, so onCreate must
     * run before any request is built.
     */
    SharedPreferences prefs;
    /**
     * Overwritten from the preferences each time getLocation runs.
     */
    String storeId;
    LocationDataSource locationDataSource;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_location);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);

        // getSupportActionBar only returns the toolbar after setSupportActionBar, so this must
        // follow it. The up arrow it shows is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        locationDataSource = new LocationDataSource(this);

        edtName = (EditText) findViewById(R.id.edtName);
        location_layout = (LinearLayout) findViewById(R.id.location_layout);
        edtAddress = (EditText) findViewById(R.id.edtAddress);
        button = (Button) findViewById(R.id.button);
        // Only this button is registered with the activity, so onClick does not check which view
        // was tapped.
        button.setOnClickListener(this);
        pgrGen = (ProgressBar) findViewById(R.id.pgrGen);
    }

    /**
     * Returns true only when both Name and Address are non-empty. Both fields are checked every
     * time so each empty one shows its own error at once.
     */
    private boolean validate() {
        boolean valid = true;
        View focusView = null;

        // Clearing the error first removes the message from a field that the user has since filled
        // in.
        edtName.setError(null);
        String name = edtName.getText().toString();
        if (TextUtils.isEmpty(name)) {

            edtName.setError("Name field is required");
            focusView = edtName;
            valid = false;
        }

        edtAddress.setError(null);
        String address = edtAddress.getText().toString();
        if (TextUtils.isEmpty(address)) {

            edtAddress.setError("Address field is required");
            focusView = edtAddress;
            valid = false;
        }
        if (!valid) {
            // There was an error; focus the last form field with an error.
            focusView.requestFocus();
        } else {
            valid = true;
        }
        return valid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) arrow closes the screen with the back animation, and the call still falls
        // through to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.back_in,
                    R.anim.back_out);
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Shows the progress UI and dims the location form.
     */
    private void showProgress(final boolean show) {
        if (show) {
            pgrGen.setVisibility(View.VISIBLE);
            location_layout.setAlpha(0.5f);
        } else {
            pgrGen.setVisibility(View.GONE);
            location_layout.setAlpha(1);
        }
    }

    @Override
    public void onClick(View v) {
        // When validation fails, the only feedback is the errors and focus that validate sets on
        // the fields.
        if (validate()) {

            if (Utilities.isDeviceOnline(this)) {
                // The keyboard is hidden through the form's window token before the progress bar
                // appears over the dimmed form.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(location_layout.getWindowToken(), 0);
                showProgress(true);
                // A new request queue is created on every tap that passes the checks.
                RequestQueue queue = Volley.newRequestQueue(this);
                // The body is built once here and captured as final so that getBody can send the
                // same bytes.
                final String location_requestBody = getLocation();
                String URL_location = Constant.API_URL + "RegisterStoreLocation";
                StringRequest create_location = new StringRequest(Request.Method.POST, URL_location,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                if (response != null) {

                                    try {
                                        Log.e("reg_location", "reg: " + response);
                                        JSONObject jsonObject = new JSONObject(response);
                                        // Only the exact text "Successful" counts as success; any
                                        // other status text becomes the dialog message. For
                                        // example, {"Status":"Successful","Value":"12"} saves the
                                        // location with id "12".
                                        String new_status = jsonObject.getString("Status");
                                        if (new_status.equals("Successful")) {
                                            String location_id = jsonObject.getString("Value"); //location id

                                            // The third argument is the server-assigned id from
                                            // "Value", which links the local row to the server
                                            // record.
                                            locationDataSource.createLocation(edtName.getText().toString(),
                                                    edtAddress.getText().toString(),location_id);
                                            Toast.makeText(AddLocation.this, "Location Added", Toast.LENGTH_SHORT).show();
                                            // The activity finishes before ManageLocation starts,
                                            // so Back from that list does not return to this form.
                                            finish();
                                            Utilities.StartActivityLeft(AddLocation.this, ManageLocation.class);
                                        } else {
                                            showProgress(false);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(AddLocation.this, R.style.MyDialogTheme);
                                            builder.setTitle("Action Failed!");
                                            builder.setMessage(new_status);

                                            // "Retry" only dismisses the dialog. The fields keep
                                            // their text, so another tap on the button sends the
                                            // request again.
                                            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        showProgress(false);
                                    }

                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Volley calls this for failures such as timeouts, lost
                                // connections and HTTP error codes. Every such failure shows the
                                // same network message.
                                Log.e("reg_location Error", "reg error: " + error.getMessage());
                                showProgress(false);
                                AlertDialog.Builder builder = new AlertDialog.Builder(AddLocation.this, R.style.MyDialogTheme);
                                builder.setTitle("Action Failed!");
                                builder.setMessage("Network Error, please try again");

                                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();

                            }
                        }
                ) {
                    @Override
                    public String getBodyContentType() {
                        // String.format with no arguments returns the text unchanged.
                        return String.format("application/json; charset=utf-8");
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        // The client id and secret headers are sent with every location request.
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        headers.put("ClientId", "YOUR_CLIENT_ID");
                        headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                        return headers;
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            // The JSON text is sent as UTF-8 bytes; a null body sends no bytes.
                            return location_requestBody == null ? null : location_requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            Log.e("Auth Error", "Auth error: " + uee.getMessage());
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", location_requestBody, "utf-8");
                            showProgress(false);
                        }
                        return null;
                    }
                };

                queue.add(create_location);
            } else {
                Toast.makeText(AddLocation.this, "Internet Connection is required", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public String getLocation() {

        JSONObject body = new JSONObject();
        storeId = prefs.getString("StoreId", null);
        String name = edtName.getText().toString();
        String Address = edtAddress.getText().toString();
        String StoreLocationId = prefs.getString("StoreLocationId", null);
        Log.e("StoreId", "Storeid: " + storeId + " " + StoreLocationId);


        try {
            // putOpt adds a key only when its value is non-null, so a missing StoreId preference
            // leaves that key out of the body.
            body.putOpt("StoreId", storeId);
            body.putOpt("Name", name);
            body.putOpt("Address", Address);
            // The stored text is turned into a JSON number, so "5" is sent as 5.
            body.put("StoreLocationId", Integer.valueOf(StoreLocationId));
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Produces compact JSON such as {"StoreId":"3","Name":"Main","Address":"1
        // Road","StoreLocationId":5}.
        return body.toString();

    }
}
