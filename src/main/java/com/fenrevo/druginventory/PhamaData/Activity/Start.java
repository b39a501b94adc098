/*
 * First screen of the registration flow: the user picks a state from a bundled list and enters a
 * pin, which is checked against the server before moving on to CameraActivity. onCreate restores
 * any saved pin and state, and loadState fills the spinner from a raw resource. A click runs
 * validatePin, which checks the inputs and connectivity before verifyPin sends a GET. A reply of 2
 * to 5 shows a matching error. Any other reply is parsed as JSON, and its lookup lists, the pin,
 * the state id and the state name are saved to shared preferences for the later steps to read.
 */
package com.fenrevo.druginventory.PhamaData.Activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.NameValue;
import com.fenrevo.druginventory.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the click listener only for its single Continue button.
 */
public class Start extends AppCompatActivity implements View.OnClickListener {

    Spinner spnState;
    EditText txtPin;
    ProgressBar progressBar;
    Button btnNext;
    /**
     * Holds the spinner's current item, set by the listener attached in loadState; validatePin and
     * verifyPin read its id, and the success path stores its name.
     */
    private NameValue selectedState;
    TextView txtGetPin;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    RequestQueue queue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        spnState = (Spinner)findViewById(R.id.spnState);
        progressBar = (ProgressBar)findViewById(R.id.pgrGen);
        txtPin = (EditText)findViewById(R.id.txtPin);
        // A previously verified pin is prefilled, since verifyPin saves it under "Pin" on success.
        if(prefs.getString("Pin", null) != null)
            txtPin.setText(prefs.getString("Pin", null));
        txtGetPin = (TextView)findViewById(R.id.txtGetPin);
        // The adapter must be attached before the saved state name can be looked up and selected
        // below.
        loadState();
        if(prefs.getString("selectedState",null) != null)
        {
            String selState = prefs.getString("selectedState",null);
            spnState.setSelection(Utilities.getSpinnerIndex(spnState, selState));
        }
        btnNext = (Button)findViewById(R.id.btnContinue);
        btnNext.setOnClickListener(this);
    }

    /**
     * Hides Continue while a request runs, so it cannot be pressed again; hidepDialog brings it
     * back.
     */
    private void showpDialog() {
        progressBar.setVisibility(View.VISIBLE);
        btnNext.setVisibility(View.GONE);
    }

    private void hidepDialog() {
        progressBar.setVisibility(View.GONE);
        btnNext.setVisibility(View.VISIBLE);
    }


    /**
     * Each non-empty line of the raw file is split on ";", and only its first segment is used,
     * split on ":" into a numeric id and a name. For example, a line starting "7:Name;" becomes
     * value 7 with name "Name". A placeholder with value 0 sits at index 0, so a spinner left
     * untouched fails the state check in validatePin.
     */
    private void loadState() {
        InputStream inputStream = getResources().openRawResource(R.raw.state_lga);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        List<NameValue> stateList = new ArrayList<NameValue>();
        NameValue mstate0 = new NameValue();
        mstate0.setName("-- Select State --");
        mstate0.setValue(0);
        stateList.add(mstate0);
        try {String line;
            while((line = reader.readLine()) != null){
                if(!(line.equals("")))
                {
                    String str = line;
                    String[] colors = TextUtils.split(str, ";");
                    String[] state = TextUtils.split(colors[0], ":");
                    NameValue mstate = new NameValue();
                    mstate.setName(state[1].trim());
                    mstate.setValue(Integer.parseInt(state[0]));
                    stateList.add(mstate);
                }
            }

            // Create your adapter with the states as a List<NameValue>
            ArrayAdapter<NameValue> arrayAdapter = new ArrayAdapter<NameValue>(this, R.layout.spinner_item, stateList);
            // Set a layout for when the list appears
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            // Attach the adapter to your spinner
            spnState.setAdapter(arrayAdapter);
            spnState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Stores the whole NameValue so that both the id for the request and the name
                    // for preferences are available.
                    selectedState = (NameValue)parent.getItemAtPosition(pos);

                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }

            });

        }

        catch (IOException e1) {
            // Read failure: the spinner is left without an adapter
        }
        finally {
            try {
                // Closing the reader in finally runs whether parsing succeeded or hit an
                // IOException.
                reader.close();
            }
            catch (IOException e2) {
                e2.printStackTrace();
            }
        }

        Log.d("done", "DONE loading words.");
    }

    /**
     * Both checks run before anything is decided, so an empty pin and an unselected state are both
     * flagged; focus then goes to the spinner, the last one set. Only input that passes both
     * checks and the connectivity test reaches verifyPin.
     */
    private void validatePin() {
        // Reset errors.
        txtPin.setError(null);
        String pin = txtPin.getText().toString();
        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(pin)) {
            txtPin.setError(getString(R.string.error_field_required));
            focusView = txtPin;
            cancel = true;
        }
        if (selectedState.getValue() < 1) {
            new AlertDialog.Builder(Start.this)
                    .setTitle("Error")
                    .setMessage("Please select your state")
                    .setPositiveButton("Okay", null)
                    .show();
            focusView = spnState;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        } else {
            if (!Utilities.isDeviceOnline(this)) {
                new AlertDialog.Builder(Start.this)
                        .setTitle("Error")
                        .setMessage("No network detected ,Please check your network settings")
                        .setPositiveButton("Okay", null)
                        .show();
            } else {
                verifyPin(pin);
            }
        }
    }
    private void verifyPin(String pin) {
        showpDialog();
        // The pin is URL-encoded because it is user text; the state id is an integer and needs no
        // encoding.
        String url = Constant.API_URL_PD + "pins?pin=" + Uri.encode(pin) + "&stateid=" + selectedState.getValue();
        if (queue == null) queue = Volley.newRequestQueue(this);
        StringRequest jsonObjectRequest = new StringRequest(Request.Method.GET,url, new com.android.volley.Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if(response != null){
                    try {
                        hidepDialog();
                        // Exact replies "2" to "5" are status codes with their own messages; any
                        // other text is taken to be the JSON payload.
                        if(response.equals("2")){
                            new AlertDialog.Builder(Start.this)
                                    .setTitle("Error Message")
                                    .setMessage("Oh sorry! This pin has already been used.")
                                    .setPositiveButton("Okay", null)
                                    .show();
                        }
                        else if(response.equals("3")){
                            new AlertDialog.Builder(Start.this)
                                    .setTitle("Error Message")
                                    .setMessage("Invalid Pin.")
                                    .setPositiveButton("Okay", null)
                                    .show();
                        }else if(response.equals("4")){
                            new AlertDialog.Builder(Start.this)
                                    .setTitle("Error Message")
                                    .setMessage("Unable to verify pin, Please contact administrator.")
                                    .setPositiveButton("Okay", null)
                                    .show();
                        }
                        else if(response.equals("5")){
                            new AlertDialog.Builder(Start.this)
                                    .setTitle("Error Message")
                                    .setMessage("PharmaData is currently not in your State.")
                                    .setPositiveButton("Okay", null)
                                    .show();
                        }
                        else {
                            // All four get() calls run before any put. A missing key throws
                            // JSONException into the catch below with no preferences written.
                            JSONObject jsonObject = new JSONObject(response);
                            Object jsonObjectLgv = jsonObject.get("LocalGovts");
                            Object jsonObjectPrmTp = jsonObject.get("PremiseType");
                            Object jsonObjectZn = jsonObject.get("Zones");
                            Object jsonObjectInsti = jsonObject.get("University");
                            editor.putString("Zones", jsonObjectZn.toString());
                            editor.putString("LocalGovts", jsonObjectLgv.toString());
                            editor.putString("PremiseType",jsonObjectPrmTp.toString());
                            editor.putString("Institution",jsonObjectInsti.toString());
                            editor.putString("Pin", txtPin.getText().toString());
                            editor.putString("StateId", String.valueOf(selectedState.getValue()));
                            editor.putString("selectedState", selectedState.getName());
                            // commit writes synchronously, so the values are stored before the
                            // next activity starts and reads them.
                            editor.commit();
                            Utilities.StartActivity(Start.this, CameraActivity.class);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        hidepDialog();
                        new AlertDialog.Builder(Start.this)
                                .setTitle("Error Message")
                                .setMessage("Unable to verify pin, Please contact administrator.")
                                .setPositiveButton("Okay", null)
                                .show();
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport failure only shows a toast and restores Continue; nothing is saved.
                Toast.makeText(Start.this, "Network error, please try again", Toast.LENGTH_LONG).show();
                hidepDialog();
            }
        });

        // 30 s socket timeout, with Volley's default retry count and backoff multiplier.
        int socketTimeout = 30000;//30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        jsonObjectRequest.setRetryPolicy(policy);
        // Adding request to request queue
        queue.add(jsonObjectRequest);
    }
    @Override
    public void onClick(View v) {
        // Continue is the only view registered with this listener, so every click means validate
        // and submit.
        validatePin();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //handle clicks for back button

        if(item.getItemId() == android.R.id.home){
            // The toolbar's up arrow closes the screen with the reverse transition animation.
            finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
        return super.onOptionsItemSelected(item);
    }
}
