/*
 * Shows the signed-in user's saved profile from shared preferences and lets them edit it in place,
 * then posts the changes to the account/UpdateUser endpoint with Volley. onCreate fills the views
 * and two spinners from raw resource files, and it hides the store and bank fields when the stored
 * account type is "2". The Edit/Save button flips the editable flag. Save runs validate, then
 * postProfile, which builds its body with getItems. Preferences are rewritten only after the
 * server answers with Status "Successful". A fused location client, connected in onStart and
 * disconnected in onStop, keeps mCurrentLocation current so the geo checkbox can attach
 * coordinates.
 */
package com.fenrevo.druginventory.User;

import android.Manifest;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.NameValue;
import com.fenrevo.druginventory.Model.States;
import com.fenrevo.druginventory.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, location and Google API callback target, so one instance receives the
 * button taps, connection events and location fixes that all feed the same fields.
 */
public class MyProfile extends AppCompatActivity implements  View.OnClickListener,LocationListener,
        GoogleApiClient.ConnectionCallbacks , GoogleApiClient.OnConnectionFailedListener {

    TextView txtName, txtMyBalance, txtStoreName, editProfile, txtLocationName, txtEmail;
    EditText txtLocationAddress, txt_num, AccountName, AccountNumber, oldpass, newpass, confirmnewpass;
    CheckBox update_geo;
    ProgressBar pgrGen;
    RelativeLayout relativeLayBank, relativeLayState;
    /**
     * Swapped by showProgress: edit2 is visible while a save request is running, and edit1 is
     * visible otherwise.
     */
    FrameLayout edit1, edit2;
    TextView hinter1, hinter2,hinter3,hinter4,hinter5;
    /**
     * False while the form is read-only. onClick sets it to true on Edit and back to false after a
     * Save is sent, so the same button alternates between the two actions.
     */
    boolean editable;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Spinner spnState, spnLocalBank;
    /**
     * Holds the stored AccountType. "2" hides the store and bank views, and "1" turns on their
     * validation, their inclusion in the request body and their saving on success.
     */
    String rights;
    /**
     * The current spinner choices. Each item listener replaces them on every selection, and
     * validate, getItems and the success handler read them.
     */
    States selectedState;
    NameValue selectedBank;
    GoogleApiClient mGoogleApiClient;
    /**
     * The latest fix, taken first from getLastLocation and then from each onLocationChanged. It
     * stays null when permission or a fix is missing.
     */
    Location mCurrentLocation;
    LocationRequest mLocationRequest;
    /**
     * Values are in milliseconds: updates are requested every 10 seconds, and fixes arriving as
     * often as every 2 seconds are accepted.
     */
    private long UPDATE_INTERVAL = 10000;
    private long FASTEST_INTERVAL = 2000;
    private final static String TAG = "LocationActivityReg";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);
        Toolbar toolbar =  (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        edit1 = (FrameLayout)findViewById(R.id.edit1);
        edit2 = (FrameLayout)findViewById(R.id.edit2);
        hinter1 = (TextView)findViewById(R.id.hinter1);
        hinter2 = (TextView)findViewById(R.id.hinter2);
        hinter3 = (TextView)findViewById(R.id.hinter3);
        hinter4 = (TextView)findViewById(R.id.hinter4);
        hinter5 = (TextView)findViewById(R.id.hinter5);
        txtName = (TextView)findViewById(R.id.txtName);
        update_geo = (CheckBox)findViewById(R.id.update_geo);
        update_geo.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checking the box is undone at once when there is no fix yet or the longitude is
                // exactly 0. The box can therefore stay checked only after a fix with a nonzero
                // longitude, which getItems and the success handler then read.
                if (isChecked == true){
                    if (mCurrentLocation == null || mCurrentLocation.getLongitude() == 0) {
                        Toast.makeText(MyProfile.this, "Unable to capture your location", Toast.LENGTH_SHORT).show();
                        update_geo.setChecked(false);

                    }
                }
            }
        });
        txtStoreName = (TextView)findViewById(R.id.txtStoreName);
        txtLocationName = (TextView)findViewById(R.id.txtLocationName);
        txtEmail = (TextView)findViewById(R.id.txtEmail);
        pgrGen = (ProgressBar)findViewById(R.id.pgrGen);
        relativeLayBank = (RelativeLayout)findViewById(R.id.relativeLayBank);
        relativeLayState = (RelativeLayout)findViewById(R.id.relativeLayState);
        txtMyBalance = (TextView)findViewById(R.id.txtMyBalance);
        editProfile = (TextView)findViewById(R.id.editProfile);
        editProfile.setOnClickListener(this);
        txtLocationAddress = (EditText)findViewById(R.id.txtLocationAddress);
        txt_num = (EditText)findViewById(R.id.txt_num);
        AccountName = (EditText)findViewById(R.id.AccountName);
        AccountNumber = (EditText)findViewById(R.id.AccountNumber);
        oldpass = (EditText)findViewById(R.id.oldpass);
        newpass = (EditText)findViewById(R.id.newpass);
        confirmnewpass = (EditText)findViewById(R.id.confirmnewpass);
        spnState = (Spinner)findViewById(R.id.txtState);
        spnLocalBank = (Spinner)findViewById(R.id.txtBank);
        // The spinners stay disabled until Edit is pressed. They are filled before the saved
        // selections below are applied, because setSelection needs the adapters in place.
        spnLocalBank.setEnabled(false);
        spnState.setEnabled(false);
        LoadStates(getStates());
        LoadBank(getBanks());

        prefs =  getSharedPreferences(
                Constant.PREFERENCE_NAME,MODE_PRIVATE);
        editor = prefs.edit();

        // Shows the stored balance, or "0" when none was saved.
        String mybalance = prefs.getString("MyBalance", "0");
        txtMyBalance.setText("Rx Balance: N"+mybalance);
        prefs.getString("AccountType", null);
        // Each saved profile value is copied into its view. A missing key gives null, which leaves
        // that view empty.
        String StoreLocationName= prefs.getString("StoreLocationName", null);
        txtLocationName.setText(StoreLocationName);
        String StoreLocationAddress= prefs.getString("StoreLocationAddress", null);
        txtLocationAddress.setText(StoreLocationAddress);
        String ContactName= prefs.getString("ContactName", null);
        txtName.setText(ContactName);
        String EmailAddress= prefs.getString("EmailAddress", null);
        txtEmail.setText(EmailAddress);
        String PhoneNumber= prefs.getString("PhoneNumber", null);
        txt_num.setText(PhoneNumber);
        String StoreName= prefs.getString("StoreName", null);
        txtStoreName.setText(StoreName);
        // The default is a single space so trim() yields an empty field instead of being called on
        // null.
        AccountName.setText(prefs.getString("AccountName", " ").trim());
        AccountNumber.setText(prefs.getString("AccountNumber", " ").trim());
        String StateId = prefs.getString("StateId", null);
        int BankId = prefs.getInt("BankId", 0);

        // The stored state id is used directly as a spinner position, and position 0 is the
        // "-Select State-" entry. For example, id "4" selects the fifth entry, which is the fourth
        // line of the state file. A non-numeric id throws, and the exception is only logged.
        if (StateId != null) {
            try {
                spnState.setSelection(Integer.valueOf(StateId));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // BankId is likewise used as a position and defaults to 0, the placeholder. This block
        // runs only when a StateId was saved.
        if (StateId != null) {
            try {
                spnLocalBank.setSelection(BankId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try{
            // If Play services are missing, an error dialog is shown and finish() is requested.
            // Execution continues, so the location request and client below are still built before
            // onStart uses them.
            if (isGooglePlayServicesAvailable()) {
            } else {
                finish();
            }
            createLocationRequest();
            // The activity is registered for both connection and failure callbacks. Connecting is
            // left to onStart.
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        } catch (Exception ex){
            finish();
        }

        rights = prefs.getString("AccountType", null);
        // Type "2" hides the address, bank, state, geo and hint views, and any other type shows
        // them.
        if (rights.equals("2")){
            txtLocationAddress.setVisibility(View.GONE);
            AccountName.setVisibility(View.GONE);
            AccountNumber.setVisibility(View.GONE);
            spnState.setVisibility(View.GONE);
            spnLocalBank.setVisibility(View.GONE);
            update_geo.setVisibility(View.GONE);
            hinter1.setVisibility(View.GONE);
            hinter2.setVisibility(View.GONE);
            hinter3.setVisibility(View.GONE);
            hinter4.setVisibility(View.GONE);
            hinter5.setVisibility(View.GONE);
        } else{
            txtLocationAddress.setVisibility(View.VISIBLE);
            AccountName.setVisibility(View.VISIBLE);
            AccountNumber.setVisibility(View.VISIBLE);
            spnState.setVisibility(View.VISIBLE);
            spnLocalBank.setVisibility(View.VISIBLE);
            update_geo.setVisibility(View.VISIBLE);
            hinter1.setVisibility(View.VISIBLE);
            hinter2.setVisibility(View.VISIBLE);
            hinter3.setVisibility(View.VISIBLE);
            hinter4.setVisibility(View.VISIBLE);
            hinter5.setVisibility(View.VISIBLE);
        }
        // The form starts read-only, matching the disabled spinners. Pan mode keeps the focused
        // field visible when the keyboard opens.
        editable = false;
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Updates are restarted here only when the client is already connected. On first start,
        // connect() in onStart completes later and onConnected starts them instead.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
            Log.d(TAG, "Location update resumed .....................");
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow closes the screen.
        if (item.getItemId()== android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onClick(View v) {
       // The first tap, with editable false, unlocks the fields and relabels the button Save. A
       // later tap validates and, if the device is online, sends the profile and locks everything
       // again. If validation fails or the device is offline, the form stays editable and nothing
       // is sent.
       if (v == editProfile){
           if (editable == false) {
               editProfile.setText("Save");
               txtLocationAddress.setInputType(InputType.TYPE_CLASS_TEXT);
               txtLocationAddress.setEnabled(true);
               txt_num.setInputType(InputType.TYPE_CLASS_NUMBER);
               txt_num.setEnabled(true);
               AccountName.setInputType(InputType.TYPE_CLASS_TEXT);
               AccountName.setEnabled(true);
               AccountNumber.setInputType(InputType.TYPE_CLASS_NUMBER);
               AccountNumber.setEnabled(true);
               // The password fields combine the text class with the password variation so typed
               // characters are masked.
               oldpass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
               oldpass.setEnabled(true);
               newpass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
               newpass.setEnabled(true);
               confirmnewpass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
               confirmnewpass.setEnabled(true);
               update_geo.setClickable(true);
               update_geo.setAlpha(0.8f);
               spnLocalBank.setEnabled(true);
               spnState.setEnabled(true);
               editable = true;

           }
           else if (validate()){
               if (Utilities.isDeviceOnline(MyProfile.this)){
                   // postProfile only queues the request. The fields are locked right away, before
                   // the server replies, and the success handler later reads their text to update
                   // preferences.
                   postProfile();
                   editProfile.setText("Edit");
                   txtLocationAddress.setInputType(InputType.TYPE_NULL);
                   txtLocationAddress.setEnabled(false);
                   txt_num.setInputType(InputType.TYPE_NULL);
                   txt_num.setEnabled(false);
                   AccountName.setInputType(InputType.TYPE_NULL);
                   AccountName.setEnabled(false);
                   AccountNumber.setInputType(InputType.TYPE_NULL);
                   AccountNumber.setEnabled(false);
                   oldpass.setInputType(InputType.TYPE_NULL);
                   oldpass.setEnabled(false);
                   newpass.setInputType(InputType.TYPE_NULL);
                   newpass.setEnabled(false);
                   confirmnewpass.setInputType(InputType.TYPE_NULL);
                   confirmnewpass.setEnabled(false);
                   editable = false;
                   update_geo.setClickable(false);
                   update_geo.setAlpha(0.2f);
                   spnLocalBank.setEnabled(false);
                   spnState.setEnabled(false);
               }
           }
       }
    }
    public List<States> getStates() {

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.state_lga)));

            List<States> states = new ArrayList<>();

            String str;

            while ((str = in.readLine()) != null) {
                if (str.equals("")) {
                    continue;
                }

                // TextUtils.split takes a regular expression, and ":" matches itself literally.
                String[] f = TextUtils.split(str, ":");
                if (f.length > 1) {
                    States sta = new States();
                    sta.stateId = f[0];
                    sta.stateName = f[1];
                    states.add(sta);
                }

            }

            in.close();
            return states;
        } catch (IOException e) {
            Log.d("done", "DONE loading words.");
        }
        return null;
    }
    /**
     * Prepends a placeholder whose id is "0", the value validate checks for, so spinner position 0
     * means no real state was picked.
     */
    private void LoadStates(List<States> states) {
        final List<States> mList = new ArrayList<>();
        States defSta = new States();
        defSta.setStateName("-Select State-");
        defSta.setStateId("0");
        mList.add(defSta);

        if (states != null)
            mList.addAll(states);

        ArrayAdapter<States> dataAdapter = new ArrayAdapter<States>(this,
                R.layout.spinner_item, mList);
        // Drop down layout style - list view with radio button
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnState.setAdapter(dataAdapter);

        /**
         * Create listener here
         */
        spnState
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {

                        // The placeholder is stored too, so selectedState's id stays "0" until a
                        // real state is chosen.
                        selectedState = (States) parent.getItemAtPosition(pos);
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                        /**
                         * If no option is selected
                         */
                    }

                });
    }
    public List<NameValue> getBanks() {

        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.banks)));

            List<NameValue> banks = new ArrayList<>();

            String str;

            while ((str = in.readLine()) != null) {
                if (str.equals("")) {
                    continue;
                }

                String[] f = TextUtils.split(str, ":");
                if (f.length > 1) {
                    NameValue nv = new NameValue();
                    nv.setName(f[1]);

                    nv.setValue(Integer.valueOf(f[0]));
                    banks.add(nv);
                }

            }

            in.close();
            return banks;
        } catch (IOException e) {
            Log.d("done", "DONE loading words.");
        }
        return null;
    }
    /**
     * Prepends a placeholder with value 0, which validate rejects once bank details have been
     * entered.
     */
    private void LoadBank(List<NameValue> Banks) {
        final List<NameValue> mList = new ArrayList<>();
        NameValue defBt = new NameValue();
        defBt.setName("-Select Bank-");
        defBt.setValue(0);
        mList.add(defBt);

        if (Banks != null)
            mList.addAll(Banks);

        ArrayAdapter<NameValue> dataAdapter = new ArrayAdapter<NameValue>(this,
                R.layout.spinner_item, mList);
        // Drop down layout style - list view with radio button
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spnLocalBank.setAdapter(dataAdapter);

        /**
         * Create listener here
         */
        spnLocalBank
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int pos, long id) {

                        // The placeholder is stored too, so selectedBank's value is 0 until a real
                        // bank is picked.
                        selectedBank = (NameValue) parent.getItemAtPosition(pos);
                    }

                    public void onNothingSelected(AdapterView<?> arg0) {
                        /**
                         * If no option is selected
                         */
                    }

                });
    }
    /**
     * Builds the JSON body, then posts it on a new Volley queue. The progress view stays up until
     * the success, failure or error callback hides it. Any exception while building the request is
     * logged and only hides the progress view.
     */
    private void postProfile() {

        try {
            showProgress(true);
            RequestQueue queue = Volley.newRequestQueue(this);

            // The body is captured now, at Save time, and getBody later sends this same string.
            final String requestBody = getItems();

            String URL = Constant.API_URL +"account/UpdateUser";

            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    Log.d("Store success", "Response Receieved:" + response.toString());
                    // The reply must contain Value, or getString throws and the JSONException
                    // branch hides the progress view without any message. Only Status "Successful"
                    // updates preferences, and any other Status text is shown in the dialog.
                    if (response != null) {

                        try {
                            JSONObject respJSonObject = new JSONObject(response);
                            respJSonObject.getString("Value");
                            final String Status = respJSonObject.getString("Status");
                            if (Status.equals("Successful")) {
                                Toast.makeText(MyProfile.this, "Profile Updated", Toast.LENGTH_SHORT).show();
                                Log.d("Store success", "reg success yes:"+response.toString());
                                //update
                                editor.putString("PhoneNumber", txt_num.getText().toString());
                                // The confirm field is hashed and stored so the saved Passwords
                                // value matches what validate compares the old password against
                                // next time.
                                if (!TextUtils.isEmpty(confirmnewpass.getText().toString())) {
                                    editor.putString("Passwords", Utilities.hashPassword(confirmnewpass.getText().toString()));
                                }
                                // Store fields are saved only for type "1", matching what getItems
                                // sent. Coordinates are saved only when the geo box was checked.
                                if (rights.equals("1")) {
                                    editor.putString("StoreLocationAddress", txtLocationAddress.getText().toString());
                                    editor.putString("StateId", selectedState.stateId);
                                    editor.putInt("BankId", selectedBank.getValue());
                                    editor.putString("AccountName", AccountName.getText().toString());
                                    editor.putString("AccountNumber", AccountNumber.getText().toString());
                                    if (update_geo.isChecked()) {
                                        editor.putString("Latitude", String.valueOf(mCurrentLocation.getLatitude()));
                                        editor.putString("Longitude", String.valueOf(mCurrentLocation.getLongitude()));
                                    }
                                }
                                // commit() writes synchronously before the progress view is
                                // hidden.
                                editor.commit();
                                showProgress(false);

                            } else {

                                showProgress(false);
                                ShowAlertBox(Status);

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            showProgress(false);
                        }

                    }
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Any Volley failure, including a timeout after the retry, shows the same
                    // generic network message.
                    ShowAlertBox("Network Error, Please try again");
                    showProgress(false);

                }
            })
            {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // The content type and the client credential headers are sent with every
                    // attempt.
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    headers.put("ClientId", "YOUR_CLIENT_ID");
                    headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                    return headers;
                }
                @Override
                public String getBodyContentType()
                {
                    return String.format("application/json; charset=utf-8");
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // Sends no body when getItems returned null after a JSONException.
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                        showProgress(false);
                        return null;
                    }

                }


            };

            //Add the request to the RequestQueue.
            int socketTimeout = 30000; //30 seconds timeout for the request
            // With a 30000 ms initial timeout, one retry and a backoff multiplier of 1, the retry
            // waits 30000 + 30000 × 1 = 60000 ms. A request can therefore take about 90 seconds
            // before the error listener fires.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout,
                    1,
                    1f);
            stringRequest.setRetryPolicy(policy);
            queue.add(stringRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
            showProgress(false);
        }
    }
    /**
     * Builds the request JSON from the current field values, and putOpt skips null values, so an
     * unsaved UserId is simply left out. Password keys are sent only when the old or new password
     * has text. BankId is sent only when the account name or number is longer than one character,
     * the same threshold validate uses. Returns null on JSONException.
     */
    private String getItems() {
        JSONObject body = null;
        try {
            body = new JSONObject();
            body.putOpt("UserId", prefs.getString("UserId", null));
            body.putOpt("PhoneNumber", txt_num.getText().toString());

            if (oldpass.getText().length() > 0 || newpass.getText().length() > 0) {
                body.putOpt("OldPassword", oldpass.getText().toString());
                body.putOpt("Password", newpass.getText().toString());
            }

            if (rights.equals("1")) {
                body.putOpt("AccountName", AccountName.getText().toString().trim());
                body.putOpt("AccountNumber", AccountNumber.getText().toString().trim());
                if (AccountName.getText().length() > 1 || AccountNumber.getText().length() > 1) {
                    body.putOpt("BankId", selectedBank.getValue());
                }
                body.putOpt("StoreLocationAddress", txtLocationAddress.getText().toString());
                // State comes from selectedState, so for type "1" a spinner selection must already
                // exist.
                body.putOpt("State", selectedState.getStateId());

                if (update_geo.isChecked() == true) {
                    // Coordinates come from the last fix, which the checkbox listener requires
                    // before the box can stay checked.
                    body.putOpt("Latitude", mCurrentLocation.getLatitude());
                    body.putOpt("Longitude", mCurrentLocation.getLongitude());
                }

            }
            Log.d("ProfileDate", "ProfileDate prepared");

            return body.toString();
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return null;
    }
    /**
     * true shows edit2 and hides edit1; false does the reverse.
     */
    private void showProgress(final boolean show) {
        if (show) {

            edit2.setVisibility(View.VISIBLE);
            edit1.setVisibility(View.GONE);
        } else {

            edit2.setVisibility(View.GONE);
            edit1.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Shows Status as the message of a dialog, using MyDialogTheme on Lollipop and later. The
     * retry button only closes the dialog and does not resend anything.
     */
    public void ShowAlertBox(String Status){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder = new AlertDialog.Builder(MyProfile.this, R.style.MyDialogTheme);
        }else{
            builder = new AlertDialog.Builder(MyProfile.this);}
        builder.setTitle("Profile Message")
                .setMessage(Status)
                .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    /**
     * Runs every check instead of stopping at the first failure, so several fields can show errors
     * at once. Each failure overwrites focusView, so focus lands on the last failing field.
     * Returns true only when no check failed.
     */
    private boolean validate() {
        boolean valid = true;
        View focusView = null;
        //Check password fileds empty
        if (oldpass.getText().length() > 0 || newpass.getText().length() > 0) {
            // When either password field has text, the new password is required first. Next, the
            // hash of the old password must equal the saved Passwords value, and then the new
            // password must equal the confirmation. Each failure clears the old and new fields but
            // leaves the confirm field.
            if (newpass.getText().length() < 1) {
                newpass.setError("New password is required");
                newpass.setText("");
                oldpass.setText("");
                focusView = newpass;
                valid = false;

            } else {
                if (!Utilities.hashPassword(oldpass.getText().toString()).equals(prefs.getString("Passwords",null))) {
                    oldpass.setError("Incorrect Password");
                    newpass.setText("");
                    oldpass.setText("");
                    focusView = oldpass;
                    valid = false;
                } else {
                    if (!newpass.getText().toString().equals(confirmnewpass.getText().toString())) {
                        newpass.setError("Password does not match");
                        newpass.setText("");
                        oldpass.setText("");
                        focusView = newpass;
                        valid = false;
                    }
                }
            }
        }


        if (rights.equals("1")) {
            if (txtLocationAddress.getText().length() < 1) {
                txtLocationAddress.setError("Address is required");
                focusView = txtLocationAddress;
                valid = false;
            }
        }
        if (txt_num.getText().length() < 1) {
            txt_num.setError("Number is required");
            focusView = txt_num;
            valid = false;
        }
        if (rights.equals("1")) {
            // Bank details are checked only once the name or number has more than one character.
            // For example, the name "AB" with an empty number reports Account Number required, and
            // both filled with the bank placeholder (value 0) shows a dialog.
            if (AccountName.getText().length() > 1 || AccountNumber.getText().length() > 1) {
                if (AccountName.getText().length() < 1) {
                    AccountName.setError("Account Name is required");
                    focusView = AccountName;
                    valid = false;
                } else if (AccountNumber.getText().length() < 1) {
                    AccountNumber.setError("Account Number is required");
                    focusView = AccountNumber;
                    valid = false;
                } else if (selectedBank.getValue() == 0) {
                    ShowAlertBox("Please select a Bank");
                    focusView = AccountName;
                    valid = false;
                }
            }
        }
        if (rights.equals("1")) {
            if (selectedState.getStateId() == "0" ) {
                ShowAlertBox("Please select a State");
                focusView = txtLocationAddress;
                valid = false;
            }
        }
        // On success, any focused field loses focus. When nothing has focus, getCurrentFocus
        // returns null, and the resulting exception is only logged.
        if (valid == false) {
            focusView.requestFocus();
        }else{
            try{
                getCurrentFocus().clearFocus();
            }catch (Exception ex){ex.printStackTrace();}
        }
        return valid;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart fired ..............");
        // Connecting here and disconnecting in onStop ties location tracking to visibility.
        // onConnected starts updates once the connection completes.
        mGoogleApiClient.connect();
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop fired ..............");
        mGoogleApiClient.disconnect();
        Log.d(TAG, "isConnected ...............: " + mGoogleApiClient.isConnected());
    }
    private boolean isGooglePlayServicesAvailable() {
        // Any status other than SUCCESS shows Play services' own error dialog and returns false.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == status) {
            return true;
        } else {
            GooglePlayServicesUtil.getErrorDialog(status, this, 0).show();
            return false;
        }
    }
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected - isConnected ...............: " + mGoogleApiClient.isConnected());
        startLocationUpdates();
    }
    /**
     * Replaces mLocationRequest with a high-accuracy request using the same intervals. It then
     * requests updates only if fine or coarse permission was already granted, because nothing here
     * asks for permission. Without permission, mCurrentLocation stays null and the geo box cannot
     * stay checked.
     */
    protected void startLocationUpdates() {
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(UPDATE_INTERVAL)
                .setFastestInterval(FASTEST_INTERVAL);
        // Request location updates
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            // Seeds mCurrentLocation with the last known fix, which may be null, so the geo box
            // can work before the first update arrives.
            mCurrentLocation = LocationServices.FusedLocationApi
                    .getLastLocation(mGoogleApiClient);
            Log.d(TAG, "Location update started ..............: ");
        }
    }
    @Override
    public void onConnectionSuspended(int i) {
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "Connection failed: " + connectionResult.toString());
    }
    @Override
    public void onLocationChanged(Location location) {
        // Assign the new location
        Log.d(TAG, "Firing onLocationChanged..............................................");
        // Each new fix overwrites the previous one, and only the latest is kept.
        mCurrentLocation = location;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Updates stop while paused, and onResume restarts them if the client is still connected.
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }
    protected void stopLocationUpdates() {
        // Unregisters this activity, the same listener passed to requestLocationUpdates.
        LocationServices.FusedLocationApi.removeLocationUpdates(
                mGoogleApiClient, this);
        Log.d(TAG, "Location update stopped .......................");
    }
    protected void createLocationRequest() {
        // Builds the initial request, which startLocationUpdates later replaces with an equivalent
        // one before it is used.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        mLocationRequest.setFastestInterval(FASTEST_INTERVAL);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }
}
