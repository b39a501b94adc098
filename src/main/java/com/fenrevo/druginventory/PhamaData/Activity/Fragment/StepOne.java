/*
 * Holds the pharmacist page of a multi-page registration form. When its view is created it fills
 * the text fields and two spinners from SharedPreferences. On Next it validates them and writes
 * them back, then moves the host Registration activity to page 1. The institution spinner is built
 * from a JSON array stored under Institution, and its listener both records the chosen NameValue
 * and shows or hides the free-text school field. selectedInstitution and selectedYear are set only
 * by the spinner listeners and are read by validate and nextClick, while Back opens CameraActivity
 * instead.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.EmailValidator;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.NameValue;
import com.fenrevo.druginventory.PhamaData.Activity.CameraActivity;
import com.fenrevo.druginventory.PhamaData.Activity.Registration;
import com.fenrevo.druginventory.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepOne extends Fragment implements View.OnClickListener{
    EditText txtPharmaName, txtPharmaLicence, txtPharmaPhone, txtPharmacistAddress, txtEmail, txtSchoolAttended;
    Spinner spnInstitution;
    /**
     * Last item chosen in spnInstitution; it stays null until the listener first reports a
     * selection, and validate treats null the same as the placeholder.
     */
    NameValue selectedInstitution;
    Button btnNext, btnBack;
    Spinner spnGradYear;
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    /**
     * Text of the last graduation-year item chosen, which may be the placeholder; nextClick saves
     * it only after validate has rejected position 0.
     */
    String selectedYear;


    /**
     * Replaced with a new EmailValidator on each email check in validate.
     */
    private static EmailValidator emailValidator;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both prefs and editor use the Constant.PREFERENCE_NAME store, which StepThree also reads
        // the pharmacist licence from, so values saved here are shared across the steps.
        prefs = getActivity().getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();

        View v = inflater.inflate(R.layout.step_one, container, false);
        txtPharmaName = (EditText) v.findViewById(R.id.txtPharmaName);
        //Load info
        if (prefs.getString("txtPharmaName", null) != null)
            txtPharmaName.setText(prefs.getString("txtPharmaName", null));
        txtPharmaLicence = (EditText) v.findViewById(R.id.txtPharmaLicence);
        if (prefs.getString("txtPharmaLicence", null) != null)
            txtPharmaLicence.setText(prefs.getString("txtPharmaLicence", null));
        txtPharmaPhone = (EditText) v.findViewById(R.id.txtPharmaPhone);
        if (prefs.getString("txtPharmaPhone", null) != null)
            txtPharmaPhone.setText(prefs.getString("txtPharmaPhone", null));

        txtPharmacistAddress = (EditText) v.findViewById(R.id.txtPharmacistAddress);
        if (prefs.getString("txtPharmacistAddress", null) != null)
            txtPharmacistAddress.setText(prefs.getString("txtPharmacistAddress", null));

        txtEmail = (EditText) v.findViewById(R.id.txtEmail);
        if (prefs.getString("txtEmail", null) != null)
            txtEmail.setText(prefs.getString("txtEmail", null));

        txtSchoolAttended = (EditText) v.findViewById(R.id.txtSchoolAttended);
        // The saved school is keyed institutionAttended rather than by the field name, and
        // nextClick writes it only when the field is non-empty.
        if (prefs.getString("institutionAttended", null) != null)
            txtSchoolAttended.setText(prefs.getString("institutionAttended", null));

        spnInstitution = (Spinner) v.findViewById(R.id.spnInstitution);
        String institution = prefs.getString("Institution", null);
        // The adapter must be attached before the saved selection below can be looked up in it.
        LoadInstitution(institution);
        if (prefs.getString("spnInstitutionPosition", null) != null) {
            String selPos = prefs.getString("spnInstitutionPosition", null);
            // spnInstitutionPosition holds the institution's name rather than an index, so
            // Utilities.getSpinnerIndex is used to turn that text into a position.
            spnInstitution.setSelection(Utilities.getSpinnerIndex(spnInstitution, selPos));
        }

        spnGradYear = (Spinner) v.findViewById(R.id.spnGradYear);
        LoadGradYear();
        if (prefs.getString("gradYearPosition", null) != null) {
            String selPos = prefs.getString("gradYearPosition", null);
            // gradYearPosition likewise holds the year text that nextClick saved, not a position.
            spnGradYear.setSelection(Utilities.getSpinnerIndex(spnGradYear, selPos));
        }

        btnBack = (Button) v.findViewById(R.id.btnBack);
        btnNext = (Button) v.findViewById(R.id.btnNext);

        btnBack.setOnClickListener(this);
        btnNext.setOnClickListener(this);

        return v;
    }

    /**
     * Builds a placeholder at index 0 followed by 70 years counting down from the current one, so
     * if the current year is Y, index 1 is Y and index 70 is Y minus 69. The listener stores the
     * chosen item's text in selectedYear, and validate relies on the placeholder being at position
     * 0.
     */
    private void LoadGradYear() {
        try {
            int year = Calendar.getInstance().get(Calendar.YEAR);

            List<String> mList = new ArrayList<>();
            mList.add("-Graduation Year-");

            for (int i=0; i < 70; i++){
                mList.add(String.valueOf(year));
                year--;
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getContext(),
                    R.layout.spinner_item, mList);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnGradYear.setAdapter(arrayAdapter);

            spnGradYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {

                    selectedYear = (String) parent.getItemAtPosition(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Parses the JSON text into NameValue items behind a placeholder whose value is 0, which
     * validate treats as no choice. Each element must be an object with a Name string, trimmed for
     * display, and an int UniversityId. A JSONException at any point is printed, and setAdapter is
     * then never reached, leaving the spinner with no items and no listener.
     */
    private void LoadInstitution(String jsonArray) {

        try {
            JSONArray jsArr = new JSONArray(jsonArray);

            List<NameValue> mList = new ArrayList<>();

            NameValue mV0 = new NameValue();
            mV0.setName("- University Attended -");
            mV0.setValue(0);
            mList.add(mV0);

            for (int i = 0; i < jsArr.length(); i++) {

                JSONObject obj = (JSONObject) jsArr.get(i);

                NameValue mV = new NameValue();
                mV.setName(obj.getString("Name").trim());
                mV.setValue(obj.getInt("UniversityId"));
                mList.add(mV);
            }

            // ArrayAdapter shows each NameValue through its toString.
            ArrayAdapter<NameValue> arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, mList);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spnInstitution.setAdapter(arrayAdapter);

            spnInstitution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {

                    selectedInstitution = (NameValue) parent.getItemAtPosition(pos);
                    // An item whose name contains _Schooled Abroad reveals the free-text school
                    // field; any other choice, the placeholder included, hides it again.
                    if (selectedInstitution.getName().contains("_Schooled Abroad")) {
                        txtSchoolAttended.setVisibility(View.VISIBLE);
                    } else {
                        txtSchoolAttended.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, which gets an inline
     * error or, for the spinners, an alert dialog; it returns true only when every check passes.
     * The licence must be exactly 6 characters and the phone exactly 11, so a 5-character licence
     * passes the empty check but fails the length check.
     */
    private boolean validate(){
        boolean result = false;

        if (txtPharmaName.getText().length() < 1) {
            txtPharmaName.setError("Pharmacist name is required");
        }
        else if (txtPharmacistAddress.getText().length() < 1) {
            txtPharmacistAddress.setError("Pharmacist Address is required");
        }
        else if (txtPharmaLicence.getText().length() < 1)
            txtPharmaLicence.setError("Pharmacist license is required");

        else if (txtPharmaLicence.getText().length() != 6){
            txtPharmaLicence.setError("License number not valid");
        }
        else {
            int phoneLength = txtPharmaPhone.getText().length();
            if (phoneLength == 0) {
                txtPharmaPhone.setError("Pharmacist phone is required");
            }
            else if (phoneLength != 11) {
                txtPharmaPhone.setError("Invalid phone number");
            }
            else{

                if (txtEmail.getText().length() < 1)txtEmail.setError("Email is required");
                else{
                    // validateEmail gets the field text as a String; an invalid result sets the
                    // error and stops the remaining checks.
                    emailValidator = new EmailValidator();
                    boolean valid;
                    valid = emailValidator.validateEmail(String.valueOf(txtEmail.getText()));
                    if (!valid){
                        txtEmail.setError("Invalid Email address ");
                    }
                    else{
                        // Value 0 is the placeholder added by LoadInstitution, and null means the
                        // listener has not reported any selection yet.
                        if (selectedInstitution == null || selectedInstitution.getValue() == 0){
                            new AlertDialog.Builder(getContext()).setTitle("Error")
                                    .setMessage("Please choose universtiy attended")
                                    .setPositiveButton("Okay", null)
                                    .show();
                        }
                        else if (selectedInstitution.getName().contains("_Schooled Abroad") && txtSchoolAttended.getText().length() < 1){

                            txtSchoolAttended.setError("Institution field cannot be empty ");
                        }
                        else if (spnGradYear.getSelectedItemPosition() == 0){

                            new AlertDialog.Builder(getContext()).setTitle("Error")
                                    .setMessage("Please choose year of graduation")
                                    .setPositiveButton("Okay", null)
                                    .show();
                        }

                        else
                            result = true;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Only btnBack and btnNext are registered with this listener, so any other view here is
        // btnBack.
        if (v == btnNext){
            nextClick();
        }
        else
            previousClick();
    }

    private void nextClick(){

        if (validate()){
            getActivity().setTitle("  Premise Details (3 of 5)");
            // invalid_license is removed and committed on its own before the form values are
            // written.
            editor.remove("invalid_license");
            editor.commit();

            editor.putString("txtPharmaName", txtPharmaName.getText().toString());
            editor.putString("txtPharmacistAddress", txtPharmacistAddress.getText().toString());
            editor.putString("txtPharmaLicence", txtPharmaLicence.getText().toString());
            editor.putString("txtPharmaPhone", txtPharmaPhone.getText().toString());
            editor.putString("txtEmail", txtEmail.getText().toString());
            // selectedInstitution is non-null here because validate returns true only after
            // checking it.
            editor.putInt("institutionId", selectedInstitution.getValue());
            // Name and year strings, not indices, are saved as the positions, so onCreateView can
            // match them back to spinner items by text.
            editor.putString("spnInstitutionPosition", selectedInstitution.getName());
            editor.putString("gradYear", selectedYear);
            editor.putString("gradYearPosition", selectedYear);
            // An empty school field leaves any earlier saved institutionAttended value in place.
            if (txtSchoolAttended.getText().length() > 0){
                editor.putString("institutionAttended", txtSchoolAttended.getText().toString());
            }
            // Values are committed before the host, which the cast requires to be a Registration,
            // is switched to page 1.
            editor.commit();
            ((Registration)getActivity()).selectPage(1);
        }

    }
    private void previousClick(){
        // Back leaves the registration pages and opens CameraActivity through
        // Utilities.StartActivityLeft.
        Utilities.StartActivityLeft(getActivity(), CameraActivity.class);
    }
}
