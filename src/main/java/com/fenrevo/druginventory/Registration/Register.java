/*
 * onCreate refills the store name saved on an earlier visit. Next refuses a blank name, commits
 * the trimmed text and opens StepTwo of this package, while the PharmaData link opens Start.
 * Neither path finishes this screen, so Back returns to it.
 */
package com.fenrevo.druginventory.Registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.PhamaData.Activity.Start;
import com.fenrevo.druginventory.R;

/**
 * First registration screen: the store's name, saved under "txtStoreName" for the user-location lists of StepThree.
 * It also opens the PharmaData premises registration.
 */
public class Register extends AppCompatActivity implements View.OnClickListener {
    EditText txtStoreName;
    Button btnNext;
    TextView txtPharmaData;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();

        txtStoreName = (EditText) findViewById(R.id.txtStoreName);
        // A name is copied only if one was saved, so a first visit leaves the field as the layout
        // has it.
        if (prefs.getString("txtStoreName", null) != null) {
            txtStoreName.setText(prefs.getString("txtStoreName", null));
        }
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);
        txtPharmaData = (TextView) findViewById(R.id.txtPharmaData);
        txtPharmaData.setOnClickListener(this);
    }

    private void nextClick() {
        // The text is trimmed first, so a name made only of spaces, e.g. "   ", has length 0 and
        // is refused.
        if (txtStoreName.getText().toString().trim().length() < 1) {
            txtStoreName.setError("Store name is required");
            return;
        }
        editor.putString("txtStoreName", txtStoreName.getText().toString().trim());
        // commit writes synchronously, so the name is stored before the next screen opens.
        editor.commit();
        Utilities.StartActivity(Register.this, StepTwo.class);
    }

    @Override
    public void onClick(View view) {
        if (view == btnNext) {
            nextClick();
        } else {
            // btnNext and txtPharmaData are the only views given this listener, so this branch
            // handles the PharmaData link.
            Utilities.StartActivity(Register.this, Start.class);
        }
    }
}
