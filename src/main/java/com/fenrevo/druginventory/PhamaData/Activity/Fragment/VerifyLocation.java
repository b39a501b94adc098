/*
 * Registration page that shows the saved location on an embedded map and can send the gathered
 * registration to the server. onCreateView wires the buttons and asks the child map fragment for
 * its map; onMapReady then places a marker at the "Latitude"/"Longitude" preference strings. Back
 * and Next only switch the host Registration activity to page 2 or page 4. The retry button
 * rebuilds a Pharmacy from preference values written by earlier pages, including
 * StepTwo.nextClick, and getItems turns it into JSON. postPharmaInfo then sends that JSON through
 * a Volley queue. A reply containing "1" closes the activity, while a network error swaps the map
 * and buttons for the retry panel.
 */
package com.fenrevo.druginventory.PhamaData.Activity.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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
import com.fenrevo.druginventory.Library.GPSTracker;
import com.fenrevo.druginventory.Model.Pharmacy;
import com.fenrevo.druginventory.PhamaData.Activity.Registration;
import com.fenrevo.druginventory.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyLocation extends Fragment implements View.OnClickListener, OnMapReadyCallback {
    Button btnRetry, btnNext, btnBack;
    RelativeLayout lnInternetIssue;
    LinearLayout lnbtn;
    SupportMapFragment mapFragment;
    SharedPreferences prefs;
    private ProgressBar pDialog;
    /**
     * Created on the first post and reused by every later retry from this fragment.
     */
    RequestQueue queue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = this.getActivity().getSharedPreferences(
                Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        View v = inflater.inflate(R.layout.step_four, container, false);
        // The map fragment is declared in the inflated layout as a child of this fragment, so it
        // is found through the child fragment manager. getMapAsync below calls onMapReady once the
        // map is usable.
        mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        lnInternetIssue = (RelativeLayout) v.findViewById(R.id.lnInternetIssue);
        lnbtn = (LinearLayout) v.findViewById(R.id.lnbtn);
        btnRetry = (Button) v.findViewById(R.id.btnRetry);
        mapFragment.getMapAsync(this);
        pDialog = (ProgressBar) v.findViewById(R.id.pgrGen);
        //Back Button
        btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        //Next Button
        btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        btnRetry.setOnClickListener(this);
        return v;
    }


    private void showpDialog() {
        pDialog.setVisibility(View.VISIBLE);
    }

    private void hidepDialog() {
        pDialog.setVisibility(View.GONE);
    }

    /**
     * Uses putOpt, which skips a key whose value is null, so preference strings that were never
     * saved are left out of the JSON rather than sent as null. existingLicenseNo is written under
     * both "PremiseLicenceNumber" and "ExistingLicenseNo". Returns null if a put throws.
     */
    private String getItems(Pharmacy pharm) {
        String jsonString = null;
        try {
            JSONObject pharmObj = new JSONObject();
            pharmObj.putOpt("PremiseName", pharm.premiseName);
            pharmObj.putOpt("premiseAddress", pharm.premiseAddress);
            pharmObj.putOpt("PhoneNumber", pharm.phoneNumber);
            pharmObj.putOpt("PremiseLicenceNumber", pharm.existingLicenseNo);

            pharmObj.putOpt("LocalGovtId", pharm.localGovtId);
            pharmObj.putOpt("ZoneId", pharm.zoneId);
            pharmObj.putOpt("PremiseTypeId", pharm.premiseTypeId);

            pharmObj.putOpt("PharmacistName", pharm.pharmacistName);
            pharmObj.putOpt("PharmacistLicenceNo", pharm.pharmacistLicenceNo);
            pharmObj.putOpt("PharmacistPhone", pharm.pharmacistPhone);
            pharmObj.putOpt("PharmacistEmail", pharm.pharmacistEmail);
            pharmObj.putOpt("ExistingLicenseNo", pharm.existingLicenseNo);
            pharmObj.putOpt("ExistingLicenseDate", pharm.existingLicenseDate);
            pharmObj.putOpt("CurrentLicenseNo", pharm.currentLicenseNo);
            pharmObj.putOpt("CurrentLicenseDate", pharm.currentLicenseDate);
            pharmObj.putOpt("IsCurrentLicense", pharm.isCurrentLicense);

            pharmObj.putOpt("Latitude", pharm.latitude);
            pharmObj.putOpt("Longitude", pharm.longitude);
            jsonString = pharmObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return jsonString;
    }

    /**
     * Passing 0 shows the map and navigation buttons and hides the retry panel; any other value
     * does the reverse. Both states need the map fragment to already have a view.
     */
    private void showHideCtr(int hide) {
        if (hide == 0) {
            lnInternetIssue.setVisibility(View.GONE);
            lnbtn.setVisibility(View.VISIBLE);
            mapFragment.getView().setVisibility(View.VISIBLE);
        } else {
            lnInternetIssue.setVisibility(View.VISIBLE);
            lnbtn.setVisibility(View.GONE);
            mapFragment.getView().setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress bar and the normal controls, then queues an asynchronous POST. A reply
     * hides the progress bar; an error also shows the retry panel.
     */
    private void postPharmaInfo(final Pharmacy pharm) {
        try {
            showpDialog();
            showHideCtr(0);
            // The queue needs a live activity as its context, so it is built on first use rather
            // than when the field is declared.
            if (queue == null) queue = Volley.newRequestQueue(getActivity());
            final String requestBody = getItems(pharm);

            String URL = Constant.API_URL_PD + "Pharmacies";
            // prepare RequestBody to be sent as the request body
            StringRequest stringRequest = new StringRequest(Request.Method.POST, URL,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // The reply can arrive after this fragment has left its activity.
                            // Without this check, getContext and getActivity below would be null.
                            if (getActivity() == null) return;
                            hidepDialog();
                            // Success is judged only by the body containing the character 1
                            // anywhere: "1" and "10" both count, while "0" does not.
                            if (!response.contains("1")) {
                                new AlertDialog.Builder(getContext()).setTitle("Error")
                                        .setMessage("Unable to submit your data.Please try again")
                                        .setPositiveButton("Okay", null).show();
                            } else {
                                Toast.makeText(getContext(), "Your registration has been received", Toast.LENGTH_LONG).show();
                                // Finishing the host activity ends the whole registration flow.
                                getActivity().finish();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (getActivity() == null) return;
                    hidepDialog();
                    // Only failed requests show the retry panel; a reply without 1 keeps the map
                    // in place and shows a dialog instead.
                    showHideCtr(1);
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
                }
            }) {
                @Override
                public String getBodyContentType() {
                    return String.format("application/json; charset=utf-8");
                }


                // Sends the JSON as UTF-8 bytes. When getItems returned null, the body stays null
                // and the POST goes out with no content.
                @Override
                public byte[] getBody() throws AuthFailureError {
                    byte[] body = null;
                    try {
                        if (requestBody != null) {
                            body = requestBody.getBytes("utf-8");
                        }
                    } catch (UnsupportedEncodingException uee) {
                        VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", requestBody, "utf-8");
                    }
                    return body;
                }
            };

            // Each attempt waits up to 30 seconds; the retry count and backoff multiplier are
            // Volley's defaults.
            int socketTimeout = 30000;//30 seconds
            RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
            stringRequest.setRetryPolicy(policy);
            queue.add(stringRequest);

        } catch (Exception ex) {
            // Reached only if building or queueing the request throws. Network failures arrive
            // through the error listener instead.
            ex.printStackTrace();
            showHideCtr(1);
            hidepDialog();

        }

    }


    /**
     * Every field is read from a preference key written by an earlier page, and missing strings
     * stay null so that getItems omits them. The phone key feeds both phoneNumber and
     * pharmacistPhone. The same licence number and date keys feed both the current and the
     * existing licence fields.
     */
    private void postSavedPharmaInfo() {
        Pharmacy pharm = new Pharmacy();
        pharm.premiseName = prefs.getString("txtPremiseName", null);
        pharm.premiseAddress = prefs.getString("txtPremiseAddress", null);
        pharm.phoneNumber = prefs.getString("txtPharmaPhone", null);
        pharm.localGovtId = prefs.getInt("LocalGovId", 0);
        pharm.premiseAddress = prefs.getString("txtPremiseAddress", null);
        pharm.pharmacistName = prefs.getString("txtPharmaName", null);
        pharm.pharmacistLicenceNo = prefs.getString("txtPharmaLicence", null);
        pharm.pharmacistPhone = prefs.getString("txtPharmaPhone", null);
        pharm.pharmacistEmail = prefs.getString("txtEmail", null);
        pharm.zoneId = prefs.getInt("ZoneId", 0);
        pharm.premiseTypeId = prefs.getInt("PremiseTypeId", 0);
        pharm.isCurrentLicense = prefs.getBoolean("isCurrentLicense", false);
        pharm.currentLicenseNo = prefs.getString("txtLicenNoPrev", null);
        pharm.currentLicenseDate = prefs.getString("txtLicenceDatePrev", null);
        pharm.existingLicenseNo = prefs.getString("txtLicenNoPrev", null);
        pharm.existingLicenseDate = prefs.getString("txtLicenceDatePrev", null);
        // The GPS check only shows a settings alert. The post goes ahead either way, using the
        // coordinates already saved in preferences rather than the tracker's own readings.
        GPSTracker gpsTracker = new GPSTracker(getActivity());
        if (!gpsTracker.getIsGPSTrackingEnabled()) {
            gpsTracker.showSettingsAlert();
        }

        pharm.latitude = prefs.getString("Latitude", null);
        pharm.longitude = prefs.getString("Longitude", null);

        postPharmaInfo(pharm);
    }

    @Override
    public void onClick(View view) {
        // Only btnBack, btnNext and btnRetry register this listener, so the last branch is the
        // retry button, which re-sends the saved registration.
        if (view == btnBack) {
            ((Registration) getActivity()).selectPage(2);
            getActivity().setTitle("  Premises Check (3 of 5)");
        } else if (view == btnNext) {
            ((Registration) getActivity()).selectPage(4);
            getActivity().setTitle("  Terms & Conditions (4 of 5)");
        } else {
            getActivity().setTitle("  Error!");
            postSavedPharmaInfo();
        }

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        GPSTracker gpsTracker = new GPSTracker(getActivity());
        if (!gpsTracker.getIsGPSTrackingEnabled()) {
            gpsTracker.showSettingsAlert();
        }

        String latValue = prefs.getString("Latitude", null);
        String longValue = prefs.getString("Longitude", null);
        // Only latitude is checked; when it is present, the longitude string is parsed too. With
        // no saved latitude, the map gets no marker and only the dialog shows.
        if (latValue == null) {
            new AlertDialog.Builder(getContext()).setTitle("Error")
                    .setMessage("Unable to get your location at this time . Please try again later")
                    .setPositiveButton("Okay", null).show();
        } else {
            double lat = Double.parseDouble(latValue);
            double lng = Double.parseDouble(longValue);

            LatLng latlng = new LatLng(lat, lng);
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latlng);
            markerOptions.title("Position");
            // The marker sits at the saved coordinates, but its snippet shows the tracker's
            // current readings, so the two can differ.
            markerOptions.snippet("Latitude:" + gpsTracker.getLatitude() + ",Longitude:" + gpsTracker.getLongitude());
            googleMap.addMarker(markerOptions);

            // The camera jumps to the point first and then animates the zoom to level 16 around
            // it.
            CameraUpdate updatePosition = CameraUpdateFactory.newLatLng(latlng);
            googleMap.moveCamera(updatePosition);
            CameraUpdate updateZoom = CameraUpdateFactory.zoomTo(16.0f);
            googleMap.animateCamera(updateZoom);
        }
    }
}
