/*
 * Final step of a multi-page registration: it collects the values that earlier steps saved in
 * shared preferences, builds a Pharmacy from them and posts it as JSON to the Pharmacies endpoint
 * with Volley. A click on Next first requires the terms checkbox. Then postSavedPharmaInfo checks
 * the stored GPS accuracy, fills the model and hands it to postPharmaInfo, which serialises it
 * through getItems and sends the pin and device description as headers. Server replies are matched
 * by substring to choose an error dialog or a success toast that finishes the activity. A network
 * failure swaps the button row for a retry panel whose button resends the same stored data.
 */
package com.fenrevo.druginventory.PhamaData.Activity.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.GPSTracker;
import com.fenrevo.druginventory.Model.Pharmacy;
import com.fenrevo.druginventory.PhamaData.Activity.Registration;
import com.fenrevo.druginventory.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for Back, Next and Retry, so onClick tells them apart by
 * view identity.
 */
public class StepFive extends Fragment implements View.OnClickListener  {
   Button btnBack,btnNext,btnRetry;
    CheckBox chkAccept;
    private ProgressBar pDialog;
    TextView myTextProgress;
    TextView gpsSignal;
    RelativeLayout lnInternetIssue;
    LinearLayout lnbtn;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Created lazily on the first submission and then reused, so each retry goes to the same queue
     * instead of building a new one.
     */
    RequestQueue queue;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is the same preference file that Start and the earlier steps write to, and every
        // value submitted here is read back from it.
        prefs = getActivity().getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
        View v = inflater.inflate(R.layout.step_five, container, false);
        lnInternetIssue = (RelativeLayout)v.findViewById(R.id.lnInternetIssue);
        myTextProgress = (TextView)v.findViewById(R.id.myTextProgress);
        lnbtn = (LinearLayout)v.findViewById(R.id.lnbtn);
        btnRetry = (Button)v.findViewById(R.id.btnTryAgain);
        chkAccept = (CheckBox)v.findViewById(R.id.chkAccept);
        pDialog = (ProgressBar)v.findViewById(R.id.pgrGen);
        btnBack = (Button)v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnNext = (Button)v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        btnRetry.setOnClickListener(this);
        return v;
    }
    /**
     * Shows the spinner and its label and fades the button row to 10% opacity; setAlpha exists
     * only from API 11, hence the version guard. hidepDialog reverses each of these changes.
     */
    private void showpDialog() {
        pDialog.setVisibility(View.VISIBLE);
        myTextProgress.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            lnbtn.setAlpha(0.1f);
        }
    }

    private void hidepDialog() {
        pDialog.setVisibility(View.GONE);
        myTextProgress.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            lnbtn.setAlpha(1f);
        }
    }

    /**
     * Maps model fields to the server's JSON keys with putOpt, which skips any key whose value is
     * null, so unset strings are simply absent from the payload. Returns null if building the JSON
     * throws, and getBody then passes that on as a null body.
     */
    private String getItems(Pharmacy pharm) {

        String strJson = null;
        try {
            JSONObject pharmObj = new JSONObject();
            pharmObj.putOpt("PremiseName", pharm.premiseName);
            pharmObj.putOpt("premiseAddress", pharm.premiseAddress);
            pharmObj.putOpt("PhoneNumber", pharm.phoneNumber);
            pharmObj.putOpt("PremiseLicenceNumber",pharm.existingLicenseNo);
            pharmObj.putOpt("LGAId", pharm.localGovtId);
            pharmObj.putOpt("StateId", pharm.stateId);
            pharmObj.putOpt("ZoneId", pharm.zoneId);
            pharmObj.putOpt("PremiseTypeId", pharm.premiseTypeId);
            pharmObj.putOpt("PharmacistName", pharm.pharmacistName);
            pharmObj.putOpt("PharmacistLicenceNo", pharm.pharmacistLicenceNo);
            pharmObj.putOpt("PharmacistPhone", pharm.pharmacistPhone);
            pharmObj.putOpt("PharmacistEmail", pharm.pharmacistEmail);
            pharmObj.putOpt("ExistingLicenseNo", pharm.existingLicenseNo);
            pharmObj.putOpt("ExistingLicenseDate", pharm.existingLicenseDate);
            pharmObj.putOpt("CurrentLicenseNo", pharm.currentLicenseNo);
            pharmObj.putOpt("CurrentLicenseDate",pharm.currentLicenseDate);
            pharmObj.putOpt("IsCurrentLicense",pharm.isCurrentLicense);
            pharmObj.putOpt("Latitude",pharm.latitude);
            pharmObj.putOpt("Longitude",pharm.longitude);
            pharmObj.putOpt("PremisesCapture",pharm.premiseImage);
            pharmObj.putOpt("UniversityId",pharm.universityId);
            pharmObj.putOpt("YearOfGraduation",pharm.yearOfGraduation);
            pharmObj.putOpt("OtherInstitution",pharm.otherInstitution);
            pharmObj.putOpt("GPSAccuracy",pharm.GPSAccuracy);
            strJson = pharmObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return strJson;
    }

    /**
     * Any value other than 0 shows the network-problem panel with its retry button and hides the
     * normal buttons; 0 restores the buttons.
     */
    private void showHideCtr(int i){
        //0 normal 1 show btnTryAgain
        if(i == 0){
            lnInternetIssue.setVisibility(View.GONE);
            lnbtn.setVisibility(View.VISIBLE);
        }else {
            lnInternetIssue.setVisibility(View.VISIBLE);
            lnbtn.setVisibility(View.GONE);
        }
    }
    /**
     * Resets the view to its normal state, sends the POST and leaves the outcome to the listeners
     * below. Any exception while building or queuing the request falls into the catch, which shows
     * the retry panel just as a network error would.
     */
    private void postPharmaInfo(final Pharmacy pharm) {
        try {
            showpDialog();
            showHideCtr(0);
            if (queue == null) queue = Volley.newRequestQueue(getActivity());
            final String requestBody = getItems(pharm);
            String URL = Constant.API_URL_PD + "Pharmacies";
            StringRequest stringRequest = new StringRequest(com.android.volley.Request.Method.POST, URL, new com.android.volley.Response.Listener<String>() {
                @Override
                public void onResponse(String respons) {
                    // The reply may arrive after the fragment is detached. Without an activity
                    // there is no context for dialogs, so in that case the reply is ignored.
                    if(respons != null && getActivity() != null){
                        // Matching is by substring, so the order of the tests matters: "22" is
                        // tested first, then any reply lacking a "1" is a failure, and everything
                        // else counts as success. For example, "21" contains "1" but not "22", so
                        // it is treated as success.
                        if (respons.contains("22")) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Error")
                                    .setMessage("This registration number has already been used to register a premises. If this is an Error please contact 08012345678 or your zonal coordinator immediately")
                                    .setPositiveButton("Okay", null)
                                    .show();
                            hidepDialog();

                        } else if (!respons.contains("1")) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle("Error")
                                    .setMessage("Unable to submit your data.Please try again")
                                    .setPositiveButton("Okay", null)
                                    .show();
                            hidepDialog();
                        } else {
                            hidepDialog();
                            Toast.makeText(getContext(), "Your registration has been received", Toast.LENGTH_LONG).show();
                            // Closing the hosting activity ends the registration flow after the
                            // toast.
                            getActivity().finish();
                        }
                    }
                }
            }, new com.android.volley.Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() == null) return;
                    hidepDialog();
                    // Switches to the retry panel; its button calls onClick, which resubmits from
                    // the stored preferences.
                    showHideCtr(1);
                    getActivity().setTitle("  Error!");
                }
            }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("pin",pharm.pin);
                    params.put("deviceInfo",pharm.deviceInfo);
                    return params;
                }
                @Override
                public String getBodyContentType() {
                    return String.format("application/json; charset=utf-8");
                }

                @Override
                public byte[] getBody() throws AuthFailureError {
                    try {
                        // requestBody is captured once, when the request is built, so a retry
                        // under Volley's policy resends identical bytes.
                        return requestBody == null ? null : requestBody.getBytes("utf-8");
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                        return null;
                    }
                }
            };

            // 30 s socket timeout, with Volley's default retry count and backoff multiplier.
            int socketTimeout = 30000;//30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            stringRequest.setRetryPolicy(policy);
            queue.add(stringRequest);
        }
        catch (Exception e) {
            e.printStackTrace();
            getActivity().setTitle("  Error!");
            showHideCtr(1);
            hidepDialog();
        }
    }

    private void postSavedPharmaInfo() {
        // A missing accuracy reads as 0 and passes; only a stored value above 23 blocks
        // submission. For example, 30 shows the dialog while 15 proceeds.
        if (prefs.getFloat("Accuracy", 0) != 0 && prefs.getFloat("Accuracy", 0) > 23 ) {
            new AlertDialog.Builder(getContext())
                    .setTitle("Error")
                   .setMessage("Unable to geolocate your premises accurately please make sure you are not under any roof or move a small distance away to get a strong GPS signal")
                    .setPositiveButton("Okay", null)
                    .show();
        }
        else {
            // Rebuilds the model from preference keys written by the earlier steps and by Start.
            Pharmacy pharmObj = new Pharmacy();
            pharmObj.premiseName = prefs.getString("txtPremiseName", null);
            pharmObj.premiseAddress = prefs.getString("txtPremiseAddress", null);
            pharmObj.phoneNumber = prefs.getString("txtPharmaPhone", null);
            pharmObj.localGovtId = prefs.getInt("LocalGovId", 0);
            // Start stores StateId as a string, so it is parsed back here; the default "0" yields
            // 0.
            pharmObj.stateId = Integer.parseInt(prefs.getString("StateId", "0"));
            pharmObj.premiseAddress = prefs.getString("txtPremiseAddress", null);
            pharmObj.pharmacistName = prefs.getString("txtPharmaName", null);
            pharmObj.pharmacistLicenceNo = prefs.getString("txtPharmaLicence", null);
            pharmObj.pharmacistPhone = prefs.getString("txtPharmaPhone", null);
            pharmObj.pharmacistEmail = prefs.getString("txtEmail", null);
            pharmObj.zoneId = prefs.getInt("ZoneId", 0);
            pharmObj.premiseTypeId = prefs.getInt("PremiseTypeId", 0);
            pharmObj.isCurrentLicense = prefs.getBoolean("isCurrentLicense", false);
            // The current, existing and premise licence numbers all read the same key, as do both
            // dates, so the JSON repeats these values under several names.
            pharmObj.currentLicenseNo = prefs.getString("txtLicenNoPrev", null);
            pharmObj.currentLicenseDate = prefs.getString("txtLicenceDatePrev", null);
            pharmObj.existingLicenseNo = prefs.getString("txtLicenNoPrev", null);
            pharmObj.premiseLicenceNumber = prefs.getString("txtLicenNoPrev", null);
            pharmObj.existingLicenseDate = prefs.getString("txtLicenceDatePrev", null);
            pharmObj.premiseImage = prefs.getString("Image", null);
            pharmObj.universityId = prefs.getInt("institutionId", 0);
            pharmObj.yearOfGraduation = prefs.getString("gradYear", null);
            // otherInstitution is assigned only when a value was saved; otherwise the model keeps
            // its default.
            if (prefs.getString("institutionAttended", null) != null)
                pharmObj.otherInstitution = prefs.getString("institutionAttended", null);
            pharmObj.GPSAccuracy = prefs.getFloat("Accuracy", 0);
            GPSTracker gpsTracker = new GPSTracker(getActivity());
            // If tracking is off, the settings prompt is shown, but submission still continues
            // with the coordinates already in preferences; the tracker is not asked for a fresh
            // position.
            if (!gpsTracker.getIsGPSTrackingEnabled()) {
                gpsTracker.showSettingsAlert();
            }
            pharmObj.latitude = prefs.getString("Latitude", null);
            pharmObj.longitude = prefs.getString("Longitude", null);
            pharmObj.pin = prefs.getString("Pin", null);
            pharmObj.deviceInfo = getDeviceInfo();

            postPharmaInfo(pharmObj);
        }
    }

    /**
     * Builds one readable line from the saved email and Build fields; string concatenation prints
     * "null" when no email was saved.
     */
    public String getDeviceInfo() {
        String details = "";

        String _OSVERSION = System.getProperty("os.version");
        String _RELEASE = android.os.Build.VERSION.RELEASE;
        String _MODEL = android.os.Build.MODEL;
        String _PRODUCT = android.os.Build.PRODUCT;
        String _MANUFACTURER = android.os.Build.MANUFACTURER;
        String _USER = android.os.Build.USER;

        details = "EMAIL : " + prefs.getString("txtEmail", null) + " VERSION :" + _OSVERSION + " RELEASE :" + _RELEASE + " MODEL : " + _MODEL +
                " PRODUCT : " +_PRODUCT + " " + _MANUFACTURER + " USER :" + _USER;
        return details;
    }

    @Override
    public void onClick(View v) {
        // Every click first clears the progress state and resets the title before branching.
        hidepDialog();
        getActivity().setTitle("  Terms & Conditions (4 of 5)");
        // Returns to page index 3 of the host activity; the cast requires this fragment to live
        // inside Registration.
        if(v == btnBack) {
            ((Registration) getActivity()).selectPage(3);
            getActivity().setTitle("  Premises Check (Step 3 of 4)");
        }
        else if(v == btnNext)
        {
            // The checkbox gates only Next; the retry branch below does not check it.
            if (!chkAccept.isChecked() ) {
                new AlertDialog.Builder(getContext())
                        .setTitle("Error")
                        .setMessage("You must accept the terms & conditions before submission")
                        .setPositiveButton("Okay", null)
                        .show();
            }
            else
                postSavedPharmaInfo();
        }
        else
        {
            // Reached only by btnRetry, the remaining registered button. It restores full opacity
            // and resubmits the stored data.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                lnbtn.setAlpha(1f);
            }
            getActivity().setTitle("  Terms & Conditions (4 of 5)");
            postSavedPharmaInfo();
        }
    }
}
