/*
 * Collects a new store user's details in a form, checks them, registers the user with the remote
 * API and then saves a local copy. onCreate builds one radio button per stored location, and the
 * chosen entry is kept in the location field. onClick runs validate and, only when the form passes
 * and the device is online, posts the JSON from getUserBody with Volley. A "Successful" status in
 * the reply writes the user to the local UserDataSource and returns to UserList. Any other status,
 * or a network error, shows a dialog and keeps the form open. The progress bar is shown while the
 * request is pending and hidden again on each failure path.
 */
package com.fenrevo.druginventory.User;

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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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
import com.fenrevo.druginventory.DataSource.UserDataSource;
import com.fenrevo.druginventory.DataSource.UserLocationDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.EmailValidator;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Location;
import com.fenrevo.druginventory.R;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddUser extends AppCompatActivity implements View.OnClickListener {

    /**
     * Account type sent to the server, kept as a string: onClick sets "1" when the admin rights
     * box is checked and "2" otherwise, and getUserBody parses it into the integer AccountType.
     */
    String rights_value = "2";
    /**
     * Holds the index of the checked radio button as a string, for example "2" for the third
     * button. It is not a database id.
     */
    String Location_id = "1";
    EditText edtName, edtEmail, edtPhone, edtRole, edtPassword, edtConfirmPassword;
    CheckBox rights;
    /**
     * Stays null until a radio button is checked. validate refuses to submit while it is null, and
     * getUserBody and the success handler both read its server id.
     */
    Location location;
    SharedPreferences prefs;
    List<Location> locations;
    UserDataSource userDataSource;
    UserLocationDataSource userLocationDataSource;
    LocationDataSource locationDataSource;
    LinearLayout location_layout;
    Button button;
    String storeId;
    ProgressBar pgrGen;
    /**
     * Created on the first online submit and reused for later submits, so repeated taps share one
     * Volley queue.
     */
    RequestQueue queue;
    private List<CheckBox> chkListLbl = new ArrayList<CheckBox>();

    /**
     * Sets up the form, enables the home button and lists the locations to choose from
     *
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_user);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        location_layout = (LinearLayout) findViewById(R.id.location_layout);
        //Keep global variable of data in a shared preference
        prefs = getSharedPreferences(Constant.PREFERENCE_NAME,
                Context.MODE_PRIVATE);
        pgrGen = (ProgressBar) findViewById(R.id.pgrGen);
        LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayout2);

        //Initialize tables
        userDataSource = new UserDataSource(this);
        userLocationDataSource = new UserLocationDataSource(this);
        locationDataSource = new LocationDataSource(this);
        // This final local copy is the one the anonymous radio listener below captures, because
        // the listener cannot refer to a non-final local.
        final LocationDataSource locationDataSource = new LocationDataSource(this);

        edtName = (EditText) findViewById(R.id.edtName);
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtPhone = (EditText) findViewById(R.id.edtPhone);
        edtRole = (EditText) findViewById(R.id.edtRole);
        rights = (CheckBox) findViewById(R.id.adminRights);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        edtConfirmPassword = (EditText) findViewById(R.id.edtPasswordConfirm);
        button = (Button) findViewById(R.id.button);
        button.setOnClickListener(this);

        // One radio button is made per stored location, in the order getAllLocation returns them.
        // The listener relies on that position to find the matching Location.
        List<Location> listLocation = locationDataSource.getAllLocation();
        final RadioGroup rg = new RadioGroup(this);
        rg.removeAllViews();
        RadioButton[] rb = new RadioButton[listLocation.size()];
        rg.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < listLocation.size(); i++) {
            rb[i] = new RadioButton(this);

            rb[i].setText(" " + listLocation.get(i).getName());
            rg.addView(rb[i]);

        }
        // The group is added to linearLayout2. location_layout is a separate view that
        // showProgress dims.
        ll.addView(rg);

        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The checked button is turned back into its position in the group. For example,
                // checking the third button gives idx 2, Location_id "2" and the third element of
                // a fresh getAllLocation list. This only matches if the list order has not changed
                // since onCreate.
                int radioButtonID = rg.getCheckedRadioButtonId();
                View radioButton = rg.findViewById(radioButtonID);
                int idx = rg.indexOfChild(radioButton);
                Log.d("location_id", "id: " + idx);
                Location_id = String.valueOf(idx);
                locations = locationDataSource.getAllLocation();
                location = locations.get(idx);
                Log.d("location_name", "location_: " + idx + " " + location.getLocationId());

            }

        });


    }

    /**
     * Validates data from user
     *
     * @return true if any field is invalid
     */
    private boolean validate() {
        // Every check runs even after an earlier failure, so all invalid fields show their errors
        // at once. focusView ends up on the last failing field in check order: with an empty name
        // and an empty password, focus goes to the password field.
        boolean cancel = false;
        View focusView = null;
        //Validate Name
        edtName.setError(null);
        String name = edtName.getText().toString();
        if (TextUtils.isEmpty(name)) {
            edtName.setError("Name field is required");
            focusView = edtName;
            cancel = true;
        }
        //validate email
        edtEmail.setError(null);
        String email = edtEmail.getText().toString();
        if (TextUtils.isEmpty(email)) {
            edtEmail.setError("Email field is required");
            focusView = edtEmail;
            cancel = true;
        } else if (!new EmailValidator().validateEmail(email.trim())) {
            edtEmail.setError("Valid Email is required");
            focusView = edtEmail;
            cancel = true;
        }

        //Validate Phone
        edtPhone.setError(null);
        String phone = edtPhone.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            edtPhone.setError("Phone field is required");
            focusView = edtPhone;
            cancel = true;
        }
        // This runs even when the phone is empty, so an empty phone ends with the "Invalid Phone
        // Number" message. Any value whose length is not exactly 11 characters is rejected.
        if (phone.length() != 11) {
            edtPhone.setError("Invalid Phone Number");
            focusView = edtPhone;
            cancel = true;
        }

        //Validate Role
        String role = edtRole.getText().toString();
        if (TextUtils.isEmpty(role)) {
            edtRole.setError("Job Role field is required");
            focusView = edtRole;
            cancel = true;
        }
        //validate location
        if (location == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(AddUser.this, R.style.MyDialogTheme);
            builder.setTitle("No Location selected!");
            builder.setMessage("Please select a location you wish to assign the user to");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing, but close the dialog
                    dialog.dismiss();


                }

            });

            AlertDialog dialog = builder.create();
            dialog.show();
            focusView = edtName;
            cancel = true;
        }

        //Validate Password
        edtPassword.setError(null);
        String Password = edtPassword.getText().toString();
        if (TextUtils.isEmpty(Password)) {
            edtPassword.setError("Password field is required");
            focusView = edtPassword;
            cancel = true;
        } else if (Password.length() < 6) {
            edtPassword.setError("Password Length must be minimum of 6 characters)");
            focusView = edtPassword;
            cancel = true;
        }

        //Validate Confirm password
        String ConfirmPassword = edtConfirmPassword.getText().toString();
        if (TextUtils.isEmpty(ConfirmPassword)) {
            edtConfirmPassword.setError("Confirm Password field is required");
            focusView = edtConfirmPassword;
            cancel = true;
        }

        //Check if password match
        if (!Password.equals(ConfirmPassword)) {
            edtConfirmPassword.setError("Password Mismatch");
            focusView = edtConfirmPassword;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt save and focus the last
            // form field with an error.
            focusView.requestFocus();
        }
        return cancel;
    }

    /**
     * Responsible for showing of progress bar while dimming the location layout
     *
     * @param show : Used to set progress bar on or off
     */
    private void showProgress(final boolean show) {
        // Only the location layout is dimmed, to half opacity, while the progress bar is shown.
        // Both are restored when show is false.
        if (show) {
            pgrGen.setVisibility(View.VISIBLE);
            location_layout.setAlpha(0.5f);
        } else {
            pgrGen.setVisibility(View.GONE);
            location_layout.setAlpha(1f);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home arrow closes the screen with the custom back animation. The item is
        // still passed to the superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // validate returns true when something is invalid, so this block runs only for a valid
        // form.
        if (!validate()) {
            if (rights.isChecked()) {
                rights_value = "1";
            } else {
                rights_value = "2";

            }
            //hide keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(location_layout.getWindowToken(), 0);

            //Check internet connection
            if (Utilities.isDeviceOnline(AddUser.this)) {
                //interent available
                //Show progress
                showProgress(true);
                //POST Data
                if (queue == null) queue = Volley.newRequestQueue(this);
                // The body is built once, before the request is queued. getBody then sends this
                // same string, so edits made while the request is pending are not sent.
                final String user_requestBody = getUserBody();
                String URL_user = Constant.API_URL + "account/registerstoreuser";
                StringRequest create_user = new StringRequest(Request.Method.POST, URL_user,
                        new Response.Listener<String>() {

                            @Override
                            public void onResponse(String response) {
                                try {
                                    if (response != null) {
                                        String new_status = null;
                                        JSONObject jsonObject = null;
                                        try {
                                            jsonObject = new JSONObject(response);
                                            // The "Value" result is discarded. If it or "Status"
                                            // is missing, the JSONException is caught here and
                                            // new_status stays null.
                                            jsonObject.getString("Value");
                                            new_status = jsonObject.getString("Status");

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        Log.e("reg_user", "reg: " + response);

                                        // Only the exact status text "Successful" counts as
                                        // success. A null new_status throws here, and the outer
                                        // catch handles it.
                                        if (new_status.equals("Successful")) {

                                            //Create User Local
                                            userDataSource.createUser(edtName.getText().toString(),
                                                    edtEmail.getText().toString(), edtPhone.getText().toString(),
                                                    edtRole.getText().toString(),
                                                    rights_value, String.valueOf(location.getServerId()),
                                                    jsonObject.getString("UserId"));


                                            // Return to the user list
                                            Utilities.StartActivity(AddUser.this, UserList.class);
                                            Toast.makeText(AddUser.this,
                                                    "User Created",
                                                    Toast.LENGTH_SHORT).show();
                                            AddUser.this.finish();
                                        } else {
                                            // The server's status text becomes the dialog message.
                                            // The form stays open with its values so the user can
                                            // resubmit.
                                            showProgress(false);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(AddUser.this, R.style.MyDialogTheme);
                                            builder.setTitle("Action Failed!");
                                            builder.setMessage(new_status);
                                            builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Do nothing, but close the dialog
                                                    dialog.dismiss();


                                                }

                                            });

                                            AlertDialog dialog = builder.create();
                                            dialog.show();
                                        }
                                    }
                                } catch (Exception e) {
                                    // Any exception in the handler shows a toast, opens UserList
                                    // and finishes this screen. The user is not written locally on
                                    // this path.
                                    e.printStackTrace();
                                    Toast.makeText(AddUser.this, "There was an error while creating this user, please try again", Toast.LENGTH_SHORT).show();
                                    Utilities.StartActivity(AddUser.this, UserList.class);
                                    AddUser.this.finish();
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A network or HTTP failure leaves the form open and hides the
                                // progress bar so it can be submitted again.
                                Log.e("reg_location Error", "reg error: " + error.getMessage());
                                AlertDialog.Builder builder = new AlertDialog.Builder(AddUser.this, R.style.MyDialogTheme);
                                builder.setTitle("Action Failed!");
                                builder.setMessage("Network Error, please try again");
                                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing, but close the dialog
                                        dialog.dismiss();


                                    }

                                });

                                AlertDialog dialog = builder.create();
                                dialog.show();
                                showProgress(false);
                            }
                        }) {
                    @Override
                    public String getBodyContentType() {
                        // This must match the JSON string produced by getUserBody.
                        return String.format("application/json; charset=utf-8");
                    }

                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        // The headers send the JSON content type, which matches
                        // getBodyContentType, together with the client id and secret pair.
                        HashMap<String, String> headers = new HashMap<String, String>();
                        headers.put("Content-Type", "application/json; charset=utf-8");
                        headers.put("ClientId", "YOUR_CLIENT_ID");
                        headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                        return headers;
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        try {
                            // The JSON string is encoded as UTF-8 bytes. If the encoding is not
                            // available, the progress bar is hidden and a null body is returned.
                            return user_requestBody == null ? null : user_requestBody.getBytes("utf-8");
                        } catch (UnsupportedEncodingException uee) {
                            Log.e("Auth Error", "Auth error: " + uee.getMessage());
                            VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of the request body using %s", "utf-8");
                            showProgress(false);

                            return null;
                        }
                    }
                };
                // The request runs asynchronously. Volley calls the listeners above on the main
                // thread, which lets them update views and show dialogs.
                queue.add(create_user);
            } else {
                Toast.makeText(AddUser.this, "Internet connection is required", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Builds the JSON body for registering the new store user
     *
     * @return
     */
    public String getUserBody() {

        // The StoreId preference must hold a numeric string. Integer.valueOf throws
        // NumberFormatException on null or on non-digits, and that exception is not caught by the
        // JSONException handler below.
        JSONObject body = new JSONObject();

        storeId = prefs.getString("StoreId", null);
        String StoreLocationId = prefs.getString("StoreLocationId", null);

        Log.e("StoreId", "Storeid: " + storeId + " " + StoreLocationId);


        try {

            // putOpt skips a null key or value, while StoreLocationId below uses put. AccountType
            // comes from rights_value, so onClick must set rights_value before this method is
            // called.
            body.putOpt("StoreId", Integer.valueOf(storeId));
            body.putOpt("ContactName", edtName.getText().toString());
            body.putOpt("Email", edtEmail.getText().toString().trim());
            body.putOpt("ContactPhone", edtPhone.getText().toString());
            body.putOpt("AccountType", Integer.valueOf(rights_value));
            body.putOpt("Password", edtPassword.getText().toString());
            // The server id of the selected location is what links the user to a store location.
            // This needs the location field to be set, which validate guarantees before onClick
            // calls this method.
            body.put("StoreLocationId", Integer.valueOf(location.getServerId()));


        } catch (JSONException e1) {
            e1.printStackTrace();
        }


        // If a JSONException occurs, the fields added before it are still returned in the string.
        return body.toString();
    }


}
