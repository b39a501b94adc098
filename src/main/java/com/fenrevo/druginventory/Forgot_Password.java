/*
 * Validates the email typed into a password-reset form and posts it as JSON to the account reset
 * endpoint through Volley, then reports the server's numeric "Value" code on screen. A tap on the
 * reset button runs attemptReset, which checks the field and connectivity before calling
 * postReset. postReset hides the form behind a progress bar through showProgress, sends the body
 * built by getItems, and the response or error listener maps the outcome to status text or an
 * alert. Code 22 is the only outcome that clears the field and closes the screen; the others put
 * the form back for another try.
 */
package com.fenrevo.druginventory;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.fenrevo.druginventory.Library.EmailValidator;
import com.fenrevo.druginventory.Library.Utilities;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reset-password screen; it listens for clicks on its own reset button and login link.
 */
public class Forgot_Password extends Activity implements View.OnClickListener{
    /**
     * Address entered by the user; it is read twice, once for validation and again by getItems
     * when the body is built.
     */
    private EditText email;
    Button resetBtn;
    TextView login_page,status_update;
    /**
     * pgrGen and resetLayout are shown one at a time, switched only through showProgress.
     */
    ProgressBar pgrGen;
    LinearLayout resetLayout;

    @Override
   protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reset_password);
        resetBtn = (Button) findViewById(R.id.resetBtn);
        email = (EditText) findViewById(R.id.login_emailid);
        login_page = (TextView) findViewById(R.id.login_page);
        status_update = (TextView) findViewById(R.id.status_update);
        pgrGen = findViewById(R.id.pgrGen);
        resetLayout = findViewById(R.id.login_layout);

        login_page.setOnClickListener(this);
        resetBtn.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        // login_page is the only other view registered with this listener, so any other click
        // opens the login screen.
        if(v == resetBtn){
            attemptReset();
        }
        else{
        Utilities.StartActivity(this,Login.class);
        }
    }
    /**
     * true hides the form and shows the spinner while a request is in flight; false restores the
     * form so the user can retry.
     */
    private void showProgress(boolean show) {
        if(show){
            pgrGen.setVisibility(View.VISIBLE);
            resetLayout.setVisibility(View.GONE);
        }
        else{
            pgrGen.setVisibility(View.GONE);
            resetLayout.setVisibility(View.VISIBLE);
        }
    }
    private void attemptReset() {
        // Reset errors.
        email.setError(null);

        // Store values at the time of the reset attempt.
        String emailString = email.getText().toString();
        // cancel blocks the request; focusView records which field gets focus, and with one field
        // it is always email.
        boolean cancel = false;
        View focusView = null;


        if (TextUtils.isEmpty(emailString)) {
            email.setError(getString(R.string.error_field_required));
            focusView = email;
            cancel = true;
        }
        // This check also runs when the field is empty, so if the validator rejects an empty
        // string, its message replaces the required-field one.
        if (!new EmailValidator().validateEmail(emailString)) {
            email.setError(" Email is required");
            focusView = email;
            cancel = true;
        }

        if (cancel) {
            // There was an error don't attempt the reset and focus the first
            // form field with an error.
            focusView.requestFocus();
        }
        else {
            // When offline, only the alert is shown; the form stays visible because showProgress
            // was never called.
            if (!Utilities.isDeviceOnline(this)) {
                ShowAlertBox("No network detected ,Please check your network settings");
            } else {
                postReset();
            }
        }
    }

    private void postReset() {
        try {

            // The form is hidden before sending; the listeners below call showProgress(false) to
            // bring it back.
            showProgress(true);
            status_update.setText("VERIFYING..");
            //Calling Volley Post
            RequestQueue queue = Volley.newRequestQueue(this);
            // The body is built once here and captured as final so that getBody can read it later
            // on Volley's side.
            final String requestBody = getItems();
            String URL = Constant.API_URL + "account/resetpassword";

            // Request a string response from the provided URL.
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,

                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            String value = null;
                            Log.e("Reset success","Response Receieved:"+response.toString() +" "+ value);
                            if (response != null) {
                                JSONObject jsonResponse = null;
                                try {
                                    jsonResponse = new JSONObject(response);
                                    // A reply without "Value" throws JSONException, which is
                                    // caught below like an unlisted code: the alert shows and the
                                    // form comes back.
                                    value = jsonResponse.getString("Value");

                                    // 6, 26 and 22 are the codes this screen knows; each one shows
                                    // its own status line under the restored form.
                                    if(Integer.valueOf(value) == 6)
                                    {  showProgress(false);
                                        status_update.setText("UNAUTHORIZED ACCESS!");
                                        Log.e("Reset success","Reset success no:"+response.toString() +" "+ value);
                                    }
                                    else if(Integer.valueOf(value) == 26){
                                        showProgress(false);
                                        status_update.setText("ACCOUNT DOES NOT EXIST!");
                                        Log.e("Reset success","Reset success no:"+response.toString() +" "+ value);
                                    }
                                    else if(Integer.valueOf(value) == 22){
                                        showProgress(false);
                                        status_update.setText("A NEW PASSWORD HAS BEEN SENT TO YOUR MAIL");
                                        email.setText("");
                                        Log.e("Reset success","Reset success yes:"+response.toString() +" "+ value);
                                        finish();
                                    }
                                    else {
                                        ShowAlertBox("Network Error, Please try again later");
                                        showProgress(false);
                                    }


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ShowAlertBox("Network Error, Please try again later");
                                    showProgress(false);
                                }

                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    ShowAlertBox("Network Error, Please try again later");
                    showProgress(false);
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("Content-Type", "application/json; charset=utf-8");
                    headers.put("ClientId", "YOUR_CLIENT_ID");
                    headers.put("ClientSecret", "YOUR_CLIENT_SECRET");

                    return headers;
                }

                @Override
                public String getBodyContentType() {
                    return String.format("application/json; charset=utf-8");
                }

                @Override
                public byte[] getBody() throws AuthFailureError {

                    try {
                        // The body goes out as UTF-8 bytes; a null body, from getItems failing,
                        // sends none.
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException e) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                        showProgress(false);
                        return null;
                    }
                }
            };

            int socketTimeout = 30000;//30 seconds
            // DefaultRetryPolicy(30000, 1, 1f) allows one retry, and the backoff grows the timeout
            // by 30000 × 1, so the retry waits 60 s; a dead server takes about 90 s to reach
            // onErrorResponse.
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
            stringRequest.setRetryPolicy(policy);
            // Add the request to the RequestQueue.
            queue.add(stringRequest);

        } catch (Exception e) {
            e.printStackTrace();
            showProgress(false);
        }


    }
    private String getItems() {
        String requestBody = null;
        try {
            JSONObject body = new JSONObject();
            body.putOpt("Email", email.getText().toString());
            requestBody = body.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestBody;
    }

    /**
     * Shows a themed alert on Lollipop and later and the default dialog style below that; the
     * message is the only part that varies.
     */
    public void ShowAlertBox(String status){
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Password Reset")
                .setMessage(status)
                .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only dismisses the dialog
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
}
