/*
 * The capture button starts the camera app for a result, and onActivityResult turns the returned
 * thumbnail into Base64 JPEG text, saves it and enables Continue. Continue then asks GPSTracker
 * for a fix. Only when tracking is on and the fix is not (0, 0) does it save the fix and open
 * Registration. prefs and editor are created in onCreate and shared by every step, and each save
 * is committed before the next screen reads it.
 */
package com.fenrevo.druginventory.PhamaData.Activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.GPSTracker;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.R;

import java.io.ByteArrayOutputStream;

/**
 * Takes the photo of the premises through the device's camera app and a location fix, saves them under the keys the
 * registration pages read ("Image" as Base64 JPEG text, "Latitude" and "Longitude" as text, "Accuracy" as a float)
 * and opens the registration pager.
 */
public class CameraActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Passed to startActivityForResult and checked again in onActivityResult, so only the camera's
     * reply is treated as a photo.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;
    ImageView imgPremises;
    Button btnCapture, btnContinue;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        setTitle("  Premises Photo");
        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
        imgPremises = (ImageView) findViewById(R.id.imgPremises);
        btnCapture = (Button) findViewById(R.id.btnCapture);
        btnContinue = (Button) findViewById(R.id.btnContinue);
        btnCapture.setOnClickListener(this);
        btnContinue.setOnClickListener(this);
        // A photo taken before (Back from the first page) is shown again and may be kept.
        if (prefs.getString("Image", null) != null) {
            // Decodes the Base64 text written in onActivityResult back to JPEG bytes, then to a
            // Bitmap for the preview.
            byte[] jpeg = Base64.decode(prefs.getString("Image", null), Base64.DEFAULT);
            imgPremises.setImageBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
            btnContinue.setEnabled(true);
        }
    }

    @Override
    public void onClick(View view) {
        if (view == btnCapture) {
            try {
                // No EXTRA_OUTPUT is given, so the camera app returns only a small thumbnail
                // Bitmap in the result's "data" extra, and that thumbnail is what gets saved.
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_IMAGE_CAPTURE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "No camera app found", Toast.LENGTH_LONG).show();
            }
        } else {
            continueClick();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a reply without extras falls through, leaving any earlier photo
        // and the Continue button as they were.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK && data != null && data.getExtras() != null) {
            Bitmap photo = (Bitmap) data.getExtras().get("data");
            if (photo != null) {
                ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                // JPEG at quality 90 of 100, written to memory only.
                photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                // NO_WRAP keeps the Base64 text on one line; the DEFAULT decode in onCreate reads
                // it back.
                editor.putString("Image", Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP));
                editor.commit();
                imgPremises.setImageBitmap(photo);
                btnContinue.setEnabled(true);
            }
        }
    }

    /** Saves the current fix with the photo and opens the registration; without GPS it asks for the settings. */
    private void continueClick() {
        GPSTracker gpsTracker = new GPSTracker(this);
        if (!gpsTracker.getIsGPSTrackingEnabled()) {
            gpsTracker.showSettingsAlert();
            return;
        }
        // Both coordinates at 0 are taken to mean there is no fix yet, and nothing is saved in
        // that case.
        if (gpsTracker.getLatitude() == 0 && gpsTracker.getLongitude() == 0) {
            new AlertDialog.Builder(this).setTitle("Error")
                    .setMessage("Unable to get your location at this time . Please try again later")
                    .setPositiveButton("Okay", null).show();
            return;
        }
        // Saved as text with String.valueOf, so the registration pages must parse them back into
        // numbers.
        editor.putString("Latitude", String.valueOf(gpsTracker.getLatitude()));
        editor.putString("Longitude", String.valueOf(gpsTracker.getLongitude()));
        editor.putFloat("Accuracy", gpsTracker.getAccuracy());
        editor.commit();
        // This activity is not finished, so Back from the first registration page returns to the
        // photo.
        Utilities.StartActivity(CameraActivity.this, Registration.class);
    }
}
