/*
 * Registration page that collects the premise name, address, premise type, local government and
 * zone, and restores earlier answers from the preferences file named by Constant.PREFERENCE_NAME.
 * onCreateView fills the two text fields and then builds each spinner's list with a value-0
 * placeholder first. Zones and premise types come from JSON arrays stored in preferences; local
 * governments come from the raw state_lga resource, for the saved "StateId". Each spinner's
 * listener records its current NameValue in a selected field, which validate and nextClick read.
 * Next saves the choices and moves the host Registration activity to page 2, but only after
 * validation passes and a non-zero "Accuracy" is stored; Back moves to page 0.
 */
package com.fenrevo.druginventory.PhamaData.Activity.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.NameValue;
import com.fenrevo.druginventory.PhamaData.Activity.Registration;
import com.fenrevo.druginventory.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StepTwo extends Fragment implements View.OnClickListener {

    Spinner spnLocalGovt, spnZone, spnPremiseType;
    /**
     * Only the spinner listeners set these. Each keeps whatever item its spinner currently shows,
     * including the placeholder, and stays null until that spinner first reports a selection.
     */
    NameValue selectedLocalGovt, selectedZone, selectedPremiseType;
    EditText txtPremiseName, txtPremiseAddress;
    SharedPreferences prefs;
    /**
     * Opened once per view. Values put here are not stored until nextClick calls commit.
     */
    SharedPreferences.Editor editor;
    Button btnBack, btnNext;
    /**
     * The adapter built in loadLGA is given this list itself rather than a copy, so the spinner's
     * local-govt items are exactly this list's contents.
     */
    final List<NameValue> lgaList = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        prefs = getActivity().getSharedPreferences(
                Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();

        View v = inflater.inflate(R.layout.step_two, container, false);

        txtPremiseName = (EditText) v.findViewById(R.id.txtPremiseName);

        //Back Button
        btnBack = (Button) v.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(this);

        //Next Button
        btnNext = (Button) v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);

        //Name
        txtPremiseName = (EditText) v.findViewById(R.id.txtPremiseName);
        // Text is restored only when a value was saved, so a first visit keeps whatever the layout
        // provides.
        if (prefs.getString("txtPremiseName", null) != null) {
            txtPremiseName.setText(prefs.getString("txtPremiseName", null));
        }

        //Address
        txtPremiseAddress = (EditText) v.findViewById(R.id.txtPremiseAddress);
        if (prefs.getString("txtPremiseAddress", null) != null) {
            txtPremiseAddress.setText(prefs.getString("txtPremiseAddress", null));
        }

        //Local Govt.
        spnLocalGovt = (Spinner) v.findViewById(R.id.spnLocalGovt);
        // The stored id is a string, and parsing it before String.valueOf in the call below
        // normalises it: a saved "07" looks up resource lines that start with "7". With no saved
        // id the default "0" skips loading, and no local-govt adapter is set here.
        int stateId = Integer.parseInt(prefs.getString("StateId", "0"));
        if (stateId > 0) {
            loadLGA(String.valueOf(stateId));
        }
        // The "LgPosition" key holds the chosen item's name, not an index, because nextClick
        // stores getName there. That name is handed to Utilities.getSpinnerIndex to pick the item
        // again.
        if (prefs.getString("LgPosition", null) != null) {
            String selLga = prefs.getString("LgPosition", null);
            spnLocalGovt.setSelection(Utilities.getSpinnerIndex(spnLocalGovt, selLga));
        }


        //Zone
        spnZone = (Spinner) v.findViewById(R.id.spnZone);
        // Zones and premise types are stored as JSON arrays of objects under these keys. The Load
        // methods turn them into spinner items before any saved choice is restored.
        String zones = prefs.getString("Zones", null);
        LoadZone(zones);
        // The selection is restored only after LoadZone has set the adapter, because the saved
        // name must be looked up among the items the adapter now holds.
        if (prefs.getString("ZonePosition", null) != null) {
            String selZone = prefs.getString("ZonePosition", null);
            spnZone.setSelection(Utilities.getSpinnerIndex(spnZone, selZone));
        }

        //Premise Type
        spnPremiseType = (Spinner) v.findViewById(R.id.spnPremiseType);
        String premType = prefs.getString("PremiseType", null);
        LoadPremiseType(premType);
        if (prefs.getString("premiseTypePosition", null) != null) {
            String selPosition = prefs.getString("premiseTypePosition", null);
            spnPremiseType.setSelection(Utilities.getSpinnerIndex(spnPremiseType, selPosition));
        }


        return v;
    }


    /**
     * Builds a list with the placeholder first and then one item per array element, each from
     * "Name" and "ZoneId". For example, [{"Name":" North ","ZoneId":3}] gives "-Choose ACPN
     * Zone-"(0) and "North"(3); only this loader trims names. If parsing fails, the exception
     * skips setAdapter, so the spinner keeps whatever adapter it had.
     */
    private void LoadZone(String jsonArray) {
        try {

            JSONArray jsArr = new JSONArray(jsonArray);
            // Spinner Drop down elements
            List<NameValue> mList = new ArrayList<>();
            // A new adapter starts on its first item, so an untouched spinner reports this value-0
            // entry, and validate reads it as no choice.
            NameValue mV0 = new NameValue();
            mV0.setName("-Choose ACPN Zone-");
            mV0.setValue(0);
            mList.add(mV0);
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject obj = (JSONObject) jsArr.get(i);
                NameValue mV = new NameValue();
                mV.setName(obj.getString("Name").trim());
                mV.setValue(obj.getInt("ZoneId"));
                mList.add(mV);
            }

            // Creating adapter for spinner
            ArrayAdapter<NameValue> arrayAdapter = new ArrayAdapter<NameValue>(getActivity(), R.layout.spinner_item, mList);

            // Drop down layout style - list view with radio button
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spnZone.setAdapter(arrayAdapter);

            // The listener follows programmatic selections as well as taps, so the choice restored
            // in onCreateView also reaches selectedZone.
            spnZone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {
                    selectedZone = (NameValue) parent.getItemAtPosition(pos);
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
     * Has the same shape as LoadZone but reads "PremiseTypeId" and keeps names as given. The names
     * saved under "premiseTypePosition" are therefore matched against untrimmed text.
     */
    private void LoadPremiseType(String jsonArray) {
        try {
            JSONArray jsArr = new JSONArray(jsonArray);
            // Spinner Drop down elements
            List<NameValue> mList = new ArrayList<>();
            NameValue mV0 = new NameValue();
            mV0.setName("-Choose Premises Type-");
            mV0.setValue(0);
            mList.add(mV0);
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject obj = (JSONObject) jsArr.get(i);
                NameValue mV = new NameValue();
                mV.setName(obj.getString("Name"));
                mV.setValue(obj.getInt("PremiseTypeId"));
                mList.add(mV);
            }

            // Creating adapter for spinner
            ArrayAdapter<NameValue> arrayAdapter = new ArrayAdapter<NameValue>(getActivity(), R.layout.spinner_item, mList);

            // Drop down layout style - list view with radio button
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spnPremiseType.setAdapter(arrayAdapter);

            spnPremiseType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {
                    selectedPremiseType = (NameValue) parent.getItemAtPosition(pos);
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
     * Fills the local-govt spinner from a JSON array of "Name"/"LGovtId" objects. It uses the same
     * placeholder and listener as loadLGA but works on a fresh list rather than lgaList.
     */
    private void LoadLGvt(String jsonArray) {
        try {

            JSONArray jsArr = new JSONArray(jsonArray);
            // Spinner Drop down elements
            List<NameValue> mList = new ArrayList<>();
            NameValue mV0 = new NameValue();
            mV0.setName("-Choose Local Govt.-");
            mV0.setValue(0);
            mList.add(mV0);
            for (int i = 0; i < jsArr.length(); i++) {
                JSONObject obj = (JSONObject) jsArr.get(i);
                NameValue mV = new NameValue();
                mV.setName(obj.getString("Name"));
                mV.setValue(obj.getInt("LGovtId"));
                mList.add(mV);
            }

            // Creating adapter for spinner
            ArrayAdapter<NameValue> arrayAdapter = new ArrayAdapter<NameValue>(getContext(), R.layout.spinner_item, mList);

            // Drop down layout style - list view with radio button
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spnLocalGovt.setAdapter(arrayAdapter);

            spnLocalGovt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {
                    selectedLocalGovt = (NameValue) parent.getItemAtPosition(pos);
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
     * Picks the resource line whose text before the first colon equals stateId. The loop never
     * stops early, so if several lines share an id, the last one wins.
     */
    public void loadLGA(String stateId) {

        // The list is a field, so drop entries left from an earlier view
        lgaList.clear();

        NameValue mV0 = new NameValue();
        mV0.setName("-Choose Local Govt.-");
        mV0.setValue(0);
        lgaList.add(mV0);


        Resources resources = getResources();
        InputStream inputStream = resources.openRawResource(R.raw.state_lga);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String mLine;
        String selectedArr = "";

        try {
            // Each line is "<stateId>:...;<lgaId>:<name>,<lgaId>:<name>,..."
            while ((mLine = reader.readLine()) != null) {
                // Blank lines are skipped. For every other line, only the first colon-separated
                // piece, the state id, is compared.
                if (!mLine.equals("")) {
                    String no = TextUtils.split(mLine, ":")[0];
                    if (no.equals(stateId)) {
                        selectedArr = mLine;
                    }
                }
            }
            reader.close();
            // With the line "7:X;101:Alpha,102:Beta", arr[1] is "101:Alpha,102:Beta", so
            // Alpha(101) and Beta(102) follow the placeholder; the state part before the semicolon
            // is not used.
            String[] arr = TextUtils.split(selectedArr, ";");
            String[] lgaArray = TextUtils.split(arr[1], ",");
            for (int i = 0; i < lgaArray.length; i++) {
                String[] namevalue = TextUtils.split(lgaArray[i], ":");
                NameValue mstate = new NameValue();
                mstate.setName(namevalue[1]);
                // The id comes before the colon and the name after it. Any text after a second
                // colon in an entry is dropped.
                mstate.setValue(Integer.parseInt(namevalue[0]));
                lgaList.add(mstate);
            }


            ArrayAdapter<NameValue> arrayAdapter = new ArrayAdapter<NameValue>(getActivity(), R.layout.spinner_item, lgaList);

            // Drop down layout style - list view with radio button
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spnLocalGovt.setAdapter(arrayAdapter);

            // Replaces any listener set earlier on this spinner. selectedLocalGovt then tracks the
            // current item, placeholder included.
            spnLocalGovt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    selectedLocalGovt = (NameValue) parent.getItemAtPosition(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks run in screen order and stop at the first failure, so only one error shows per tap.
     * A spinner that has reported no selection, or value 0 (the placeholder), counts as no choice. Text
     * made only of spaces passes the length checks.
     */
    private boolean validate() {
        // Every failing branch leaves this false; only the final else makes the result true.
        boolean isValid = false;
        if (txtPremiseName.getText().length() < 1) {
            // Text fields show their error inline with setError, while spinner failures use a
            // dialog instead.
            txtPremiseName.setError("Premise name is required");
        } else if (selectedPremiseType == null || selectedPremiseType.getValue() == 0) {
            new AlertDialog.Builder(getContext()).setTitle("Error")
                    .setMessage("Please choose a premise type.")
                    .setPositiveButton("Okay", null).show();
        } else if (txtPremiseAddress.getText().length() < 1) {
            txtPremiseAddress.setError("Premise address is required");
        } else if (selectedLocalGovt == null || selectedLocalGovt.getValue() == 0) {
            new AlertDialog.Builder(getContext()).setTitle("Error")
                    .setMessage("Please choose a local govt.")
                    .setPositiveButton("Okay", null).show();
        } else if (selectedZone == null || selectedZone.getValue() == 0) {
            new AlertDialog.Builder(getContext()).setTitle("Error")
                    .setMessage("Please choose a zone.")
                    .setPositiveButton("Okay", null).show();
        } else
            isValid = true;

        return isValid;
    }

    @Override
    public void onClick(View view) {
        // Only btnBack and btnNext register this listener, so any other view arriving here is
        // btnBack.
        if (view == btnNext) {

            nextClick();

        } else {
            //Previous step
            previousClick();
        }
    }

    private void nextClick() {

        if (validate()) {
            // Read as a float that defaults to 0, so a missing value and a stored 0 both block the
            // step, and nothing is saved.
            float accuracy = prefs.getFloat("Accuracy", 0);
            if (accuracy == 0) {
                new AlertDialog.Builder(getContext()).setTitle("Error")
                        .setMessage("Unable to get your location at this time . Please try again later")
                        .setPositiveButton("Okay", null).show();
            } else {
                getActivity().setTitle("  Premise Check (Step 3 of 5)");
                //Save Pharmacy Details
                editor.putString("txtPremiseName", txtPremiseName.getText().toString());
                // The three selected fields cannot be null here, because validate refused null
                // selections before this branch.
                editor.putInt("PremiseTypeId", selectedPremiseType.getValue());
                // Names go under the "...Position" keys that onCreateView passes back to
                // getSpinnerIndex, while the ids go under the keys VerifyLocation reads when it
                // builds the submission.
                editor.putString("premiseTypePosition", selectedPremiseType.getName());
                editor.putString("txtPremiseAddress", txtPremiseAddress.getText().toString());
                editor.putInt("LocalGovId", selectedLocalGovt.getValue());
                editor.putString("LgPosition", selectedLocalGovt.getName());
                editor.putInt("ZoneId", selectedZone.getValue());
                editor.putString("ZonePosition", selectedZone.getName());
                // commit writes synchronously, so the values are already stored when the next page
                // reads them.
                editor.commit();

                ((Registration) getActivity()).selectPage(2);
            }
        }


    }

    private void previousClick() {

        // Goes back without writing any field to preferences.
        getActivity().setTitle("  Pharmacist Details (1 of 4)");
        ((Registration) getActivity()).selectPage(0);

    }
}
