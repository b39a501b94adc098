/*
 * Collects the premise licence number and date for one page of the Registration flow, with a radio
 * choice between an existing licence from last year and a new one from this year. Saved values are
 * restored from the shared preferences store when the view is built. The radio choice is saved as
 * soon as it changes, while the number, the date and a current-licence flag are saved only when
 * Next passes validate. The date Button opens a DatePickerFragment whose callback writes the
 * chosen date as yyyy-MM-dd text, which validate reads back to check the year.
 */
package com.fenrevo.druginventory.PhamaData.Activity.Fragment;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.DatePickerFragment;
import com.fenrevo.druginventory.PhamaData.Activity.Registration;
import com.fenrevo.druginventory.R;

import java.util.Calendar;

public class StepThree extends Fragment implements View.OnClickListener{
    Button btnBack, btnNext;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;

    EditText txtLicenNoPrev;
    Button txtLicenceDatePrev;
    /**
     * year, month and day hold the last date picked, with month zero-based as DatePicker reports
     * it.
     */
    private int year;
    private int month;
    private int day;
    /**
     * editPrevious is set in setCurrentDateOnView to the same view as txtLicenceDatePrev, so text
     * written to it appears in the field validate reads.
     */
    Button editPrevious ;
    Button editCurrent ;

    RadioButton rndExisting, rndCurrent;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = getActivity().getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();

        View v =  inflater.inflate(R.layout.step_three, container, false);

        btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);
        btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        txtLicenceDatePrev = (Button) v.findViewById(R.id.txtLicenceDatePrev);
        // The date field is a Button, so the restored text is the yyyy-MM-dd string written by the
        // picker callback.
        if (prefs.getString("txtLicenceDatePrev", null) != null)
            txtLicenceDatePrev.setText(prefs.getString("txtLicenceDatePrev", null));

        txtLicenNoPrev = (EditText) v.findViewById(R.id.txtLicenNoPrev);
        if (prefs.getString("txtLicenNoPrev", null) != null)
            txtLicenNoPrev.setText(prefs.getString("txtLicenNoPrev", null));

        RadioGroup radioGroup = (RadioGroup) v.findViewById(R.id.RndGroup);

        // Registered before the buttons are restored below, so setChecked there also runs this
        // listener, which re-applies the hints and writes the same id back. The chosen radio id is
        // committed at once, whether or not Next is pressed.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch (checkedId){
                    case R.id.rndExisting:
                        txtLicenNoPrev.setHint("Last year’s license number");
                        txtLicenceDatePrev.setHint("Date");
                        break;
                    case R.id.rndNew:
                        txtLicenceDatePrev.setHint("Date");
                        txtLicenNoPrev.setHint("This year’s license number");
                        break;
                }
                editor.putInt("rndCheck", checkedId);
                editor.commit();

            }
        });

        rndExisting = (RadioButton) v.findViewById(R.id.rndExisting);
        // rndCheck defaults to 0, which matches neither generated resource id, so with nothing
        // saved no button starts checked.
        if (rndExisting.getId() == prefs.getInt("rndCheck", 0))rndExisting.setChecked(true);

        rndCurrent = (RadioButton) v.findViewById(R.id.rndNew);
        if (rndCurrent.getId() == prefs.getInt("rndCheck", 0))rndCurrent.setChecked(true);

        setCurrentDateOnView(v);
        return v;
    }

    /**
     * Checks only the branch for the checked radio button and returns false at the first failure
     * after setting an inline error; if neither button is checked it returns true without checking
     * anything. Both branches need a number different from the pharmacist licence saved under
     * txtPharmaLicence, and a date. If the current year is Y, Existing needs a date in Y minus 1
     * and New needs a date in Y.
     */
    private boolean validate(){
        Calendar calendar = Calendar.getInstance();
        int thisyear = calendar.get(Calendar.YEAR);
        int prevYear = thisyear - 1;

        if (rndExisting.isChecked()){
            if (txtLicenNoPrev.getText().length() < 1){
                txtLicenNoPrev.setError("Existing License number is required");
                return false;
            }
            // The comparison depends on StepOne having committed txtPharmaLicence before this page
            // is validated.
            String pharmLicenseNo = prefs.getString("txtPharmaLicence", null);
            if (pharmLicenseNo.equals(txtLicenNoPrev.getText().toString())){
                txtLicenNoPrev.setError("Premise License No. cannot be same as Pharmacist License No.");
                return false;
            }
            if (txtLicenceDatePrev.getText().length() < 1){
                txtLicenceDatePrev.setError("Existing License date is required");
                return false;
            }
            // The year is the first four characters of the text previousDateListener writes in
            // yyyy-MM-dd form. For example, "2019-03-07" gives 2019.
            String selYear = txtLicenceDatePrev.getText().toString().substring(0, 4);
            if (Integer.parseInt(selYear) != prevYear){
                txtLicenceDatePrev.setError("License date must be last year");
                return false;
            }
        }
        if (rndCurrent.isChecked()) {
            if (txtLicenNoPrev.getText().length() < 1){
                txtLicenNoPrev.setError("New License number is required");
                return false;
            }
            String pharmLicenseNo = prefs.getString("txtPharmaLicence", null);
            if (pharmLicenseNo.equals(txtLicenNoPrev.getText().toString())){
                txtLicenNoPrev.setError("Premise License No. cannot be same as Pharmacist License No.");
                return false;
            }
            if (txtLicenceDatePrev.getText().length() < 1){
                txtLicenceDatePrev.setError("New License date is required");
                return false;
            }
            // Reads the same four-character yyyy prefix as in the existing branch.
            String selYear = txtLicenceDatePrev.getText().toString().substring(0, 4);
            if (Integer.parseInt(selYear) != thisyear){
                txtLicenceDatePrev.setError("License date must be this year");
                return false;
            }
        }
        return true;
    }

    /**
     * Wires the licence date Button to open the picker, so dates come only from the dialog and are
     * not typed.
     */
    public void setCurrentDateOnView(View v) {

        editPrevious = (Button) v.findViewById(R.id.txtLicenceDatePrev);


        editPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDatePickerCurrent();
            }
        });

    }



    private DatePickerDialog.OnDateSetListener currentDateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
        {
            StepThree.this.year = selectedYear;
            StepThree.this.month = selectedMonth;
            StepThree.this.day = selectedDay;
            editCurrent.setText(new StringBuilder().append(year).append("-")
                    .append(String.format("%02d", month+1)).append("-")
                    .append(String.format("%02d", day)));

            if (editCurrent.getText().toString().length() > 0) editCurrent.getText().toString().trim();
        }
    };
    private DatePickerDialog.OnDateSetListener previousDateListener = new DatePickerDialog.OnDateSetListener()
    {
        // Adds 1 because DatePicker months are zero-based and pads month and day to two digits, so
        // month index 2 and day 7 become -03-07, keeping the year as the first four characters
        // that validate parses.
        public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay)
        {
            StepThree.this.year = selectedYear;
            StepThree.this.month = selectedMonth;
            StepThree.this.day = selectedDay;
            editPrevious.setText(new StringBuilder().append(year).append("-")
                    .append(String.format("%02d", month + 1)).append("-")
                    .append(String.format("%02d", day)));
        }
    };

    /**
     * Seeds the picker with today's year, zero-based month and day through the arguments Bundle.
     */
    private void showDatePickerCurrent() {
        DatePickerFragment date = new DatePickerFragment();
    /**
     * Set Up Current Date Into dialog
     */
        Calendar calender = Calendar.getInstance();
        Bundle args = new Bundle();
        args.putInt("year", calender.get(Calendar.YEAR));
        args.putInt("month", calender.get(Calendar.MONTH));
        args.putInt("day", calender.get(Calendar.DAY_OF_MONTH));
        date.setArguments(args);
    /**
     * Set Call back to capture selected date
     */
        date.setCallBack(previousDateListener);
        date.show(getActivity().getSupportFragmentManager(), "Date Picker");
    }


    @Override
    public void onClick(View view) {
        // Back returns the host to page 1 without validating or saving.
        if (view == btnBack) {
            ((Registration) getActivity()).selectPage(1);
            getActivity().setTitle("  Premises Details (2 of 5)");
        }
        else{
            if (validate()) {

                editor.putString("txtLicenNoPrev", txtLicenNoPrev.getText().toString());
                editor.putString("txtLicenceDatePrev", txtLicenceDatePrev.getText().toString());


                // Saves which branch was validated as a boolean, alongside the raw rndCheck id
                // already committed by the radio listener.
                editor.putBoolean("isCurrentLicense", rndCurrent.isChecked());
                editor.commit();

                ((Registration) getActivity()).selectPage(3);
                getActivity().setTitle("  Confirm Location (4 of 5)");
                txtLicenceDatePrev.clearFocus();
            }
        }
    }

}
