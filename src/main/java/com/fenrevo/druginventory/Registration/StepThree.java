/*
 * Third sign-up step: it collects the admin account and any number of extra user blocks built at
 * runtime, saves them to shared preferences, and posts the whole registration as JSON. onCreate
 * restores the admin fields and rebuilds saved user blocks through loadUserInfo. Add and Clear
 * create or drop blocks through linearlayout, whose widget factories append each widget to
 * per-field lists, so index i in every list belongs to block i. Next validates, saves, then builds
 * the body from those lists and the store and location preferences that earlier steps wrote. Back
 * saves the same data and returns to StepTwo.
 */
package com.fenrevo.druginventory.Registration;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.fenrevo.druginventory.Login;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.EmailValidator;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.NameValue;
import com.fenrevo.druginventory.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Back is wired to this activity's onClick. Add and Clear have their own listeners, set in
 * onCreate.
 */
public class StepThree extends AppCompatActivity implements View.OnClickListener {

    /**
     * Count of user blocks shown. It numbers each block's heading and is the view id given to
     * blocks built from the Add button.
     */
    int num = 0;
    LinearLayout lnAdd;
    Button btnNext;
    Button btnAdd;
    Button btnBack;
    Button btnClear;
    LinearLayout lntx;
    EditText txtAdminName;
    EditText txtAdminEmail;
    EditText txtAdminPassword;
    EditText txtConfirmPassword;
    /**
     * Parallel per-block lists. The name, email, password and spinner lists are read by index
     * together in addUserInfo and getItems, so each block must add exactly one entry to each of
     * them.
     */
    private List<EditText> editTextListName = new ArrayList<EditText>();
    private List<EditText> editTextListEmail = new ArrayList<EditText>();
    private List<EditText> editTextListPassword = new ArrayList<EditText>();
    private List<EditText> editTextListConfirmPass = new ArrayList<EditText>();
    private List<TextView> textviewList = new ArrayList<TextView>();
    private List<Spinner> spinnerList = new ArrayList<Spinner>();
    private List<LinearLayout> linearlayoutList = new ArrayList<LinearLayout>();
    private List<TextView> textviewListLbl = new ArrayList<TextView>();
    /**
     * Shared with the earlier steps. The same preference file holds the store and location data
     * that the spinners and the request body read.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    NameValue selectedLocalGovt;
    NameValue selectedZone;
    NameValue selectedPremiseType;
    /**
     * Created on first send and reused by later sends.
     */
    RequestQueue queue;

    /**
     * Builds the screen, wires the buttons and restores any admin data and user blocks saved by an
     * earlier Next or Back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_three);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // One editor is kept for the activity and committed in nextClick and previousClick.
        prefs =  getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();

        txtAdminName = (EditText) findViewById(R.id.txtAdminName);
        txtAdminEmail = (EditText) findViewById(R.id.txtAdminEmail);
        txtAdminPassword = (EditText) findViewById(R.id.txtAdminPassword);
        txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
        btnBack = (Button) findViewById(R.id.btnBack);
        btnAdd= (Button) findViewById(R.id.btnAdd);
        btnClear= (Button) findViewById(R.id.btnClear);
        lntx = (LinearLayout) findViewById(R.id.lntx);
        lnAdd = (LinearLayout) findViewById(R.id.lnAdd);

        btnBack.setOnClickListener(this);
        btnNext = (Button) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(this);


        // Each press appends a new empty block. The current num becomes its id before linearlayout
        // increments num, so the first block gets id 0 and heading "User (1)".
        btnAdd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // After an add the block list is never empty, so Clear is shown.
                lnAdd.addView(linearlayout(num));
                if(linearlayoutList.size()>0){
                    btnClear.setVisibility(View.VISIBLE);
                }else{
                    btnClear.setVisibility(View.GONE);
                }
            }
        });

        // Restores the admin fields that nextClick or previousClick saved. Keys that were never
        // written are left blank.
        if(prefs.getString("txtAdminName", null) !=null){
            txtAdminName.setText(prefs.getString("txtAdminName", null));
        }
        if(prefs.getString("txtAdminEmail", null) !=null){
            txtAdminEmail.setText(prefs.getString("txtAdminEmail", null));
        }

        if(prefs.getString("txtAdminPassword", null) !=null){
            txtAdminPassword.setText(prefs.getString("txtAdminPassword", null));
        }

        if(prefs.getString("txtConfirmPassword", null) !=null){
            txtConfirmPassword.setText(prefs.getString("txtConfirmPassword", null));
        }

        // Rebuilds the user blocks saved by addUserInfo. loadUserInfo itself checks whether a name
        // list could be read.
        if(prefs.getString("names", "") !=null){
            loadUserInfo();
        }

        // Removes only the most recent block, last in first out.
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Visibility is decided from the count before removal. With 2 blocks, Clear stays
                // visible and one block remains. With 1 block, it hides because none will remain.
                if (linearlayoutList.size()<2){
                    btnClear.setVisibility(View.GONE);
                }else{
                    btnClear.setVisibility(View.VISIBLE);
                }

                // The view and its list entries are dropped together, which keeps the name, email,
                // password and spinner lists aligned by index.
                if (linearlayoutList.size()>0){
                 lnAdd.removeView(linearlayoutList.get(linearlayoutList.size()-1));
                 linearlayoutList.remove(linearlayoutList.size()-1);
                    editTextListName.remove(editTextListName.size()-1);
                    editTextListEmail.remove(editTextListEmail.size()-1);
                    editTextListPassword.remove(editTextListPassword.size()-1);
                    spinnerList.remove(spinnerList.size()-1);
                    // Lowering num lets the next added block reuse the heading number just freed.
                    num --;
                }
            }
        });

    }


    /**
     * Each factory below builds one full-width field and appends it to its field list. That list
     * append is what later code relies on to find the value for block i.
     */
    private EditText editTextName(int _intID, String hint) {
        EditText editText = new EditText(StepThree.this);
        editText.setId(_intID);
        editText.setHint(hint);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextListName.add(editText);
        return editText;
    }

    /**
     * Same as above, but pre-filled with a saved value when a block is rebuilt.
     */
    private EditText editTextName(int _intID, String hint, String text) {
        EditText editText = new EditText(StepThree.this);
        editText.setId(_intID);
        editText.setHint(hint);
        editText.setText(text);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextListName.add(editText);
        return editText;
    }

    private EditText editTextEmail(int _intID, String hint) {
        EditText editText = new EditText(StepThree.this);
        editText.setId(_intID);
        editText.setHint(hint);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextListEmail.add(editText);
        return editText;
    }

    private EditText editTextEmail(int _intID, String hint, String text) {
        EditText editText = new EditText(StepThree.this);
        editText.setId(_intID);
        editText.setHint(hint);
        editText.setText(text);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextListEmail.add(editText);
        return editText;
    }

    /**
     * Password fields also set a password input type. The variant below does the same with a saved
     * value.
     */
    private EditText editTextPassword(int _intID, String hint) {
        EditText editText = new EditText(StepThree.this);
        editText.setId(_intID);
        editText.setHint(hint);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextListPassword.add(editText);
        return editText;
    }

    private EditText editTextPassword(int _intID, String hint, String password) {
        EditText editText = new EditText(StepThree.this);
        editText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        editText.setId(_intID);
        editText.setHint(hint);
        editText.setText(password);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextListPassword.add(editText);
        return editText;
    }

    /**
     * Confirm-password factories feed editTextListConfirmPass, and neither block builder in this
     * class calls them.
     */
    private EditText editTextConPassword(int _intID, String hint) {
        EditText editText = new EditText(StepThree.this);
        editText.setId(_intID);
        editText.setHint(hint);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextListConfirmPass.add(editText);
        return editText;
    }

    private EditText editTextConPassword(int _intID, String hint, String confPass) {
        EditText editText = new EditText(StepThree.this);
        editText.setId(_intID);
        editText.setHint(hint);
        editText.setText(confPass);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextListConfirmPass.add(editText);
        return editText;
    }

    /**
     * Bold, centred heading "User (n)", where n is the block's ordinal from num.
     */
    private TextView textView(int _intID, int num) {
        TextView txtviewAll = new TextView(StepThree.this);
        txtviewAll.setId(_intID);
        txtviewAll.setText("User ("+num +")");
        txtviewAll.setTextSize(18);
        txtviewAll.setTypeface(null, Typeface.BOLD);

        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity=Gravity.CENTER_HORIZONTAL;
        // setTextAlignment exists only from API 17. setGravity below centres the text on older
        // versions too.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            txtviewAll.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        txtviewAll.setGravity(Gravity.CENTER_HORIZONTAL);
        txtviewAll.setLayoutParams(layoutParams);
        textviewList.add(txtviewAll);
        return txtviewAll;
    }

    /**
     * Wraps a location spinner in a rounded-background container. The spinner and the container
     * share the same margins of 20 above and below.
     */
    private RelativeLayout spinnerView(int _intID) {
        RelativeLayout rl= new RelativeLayout(StepThree.this);
        rl.setBackgroundResource(R.drawable.greenroundededges);

        Spinner spinner = new Spinner(StepThree.this);
        spinner.setId(_intID);
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity=Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(0,20,0,20);
        spinner.setLayoutParams(layoutParams);
        rl.setLayoutParams(layoutParams);

        rl.addView(spinner);

        // Fills the spinner before it is registered, so spinnerList entry i is already usable when
        // read.
        loadUserLocations(spinner);
        spinnerList.add(spinner);
        return rl;
    }

    /**
     * Rebuild variant: position is the saved selected index, as text, and is restored by
     * loadUserLocations.
     */
    private RelativeLayout spinnerView(int _intID, String position) {
        RelativeLayout rl= new RelativeLayout(StepThree.this);
        rl.setBackgroundResource(R.drawable.greenroundededges);

        Spinner spinner = new Spinner(StepThree.this);
        spinner.setId(_intID);
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity=Gravity.CENTER_HORIZONTAL;
        layoutParams.setMargins(0,20,0,20);
        spinner.setLayoutParams(layoutParams);
        rl.setLayoutParams(layoutParams);

        rl.addView(spinner);

        loadUserLocations(spinner, position);
        spinnerList.add(spinner);
        return rl;
    }

    private TextView textViewLbl(int _intID, String lbl) {
        TextView txtviewAll = new TextView(StepThree.this);
        txtviewAll.setId(_intID);
        txtviewAll.setText(lbl);
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtviewAll.setLayoutParams(layoutParams);
        textviewListLbl.add(txtviewAll);
        return txtviewAll;
    }

    /**
     * Assembles one user block: heading, then label and field for name, email and password, then
     * the location spinner. It adds the block to linearlayoutList and increments num.
     */
    private LinearLayout  linearlayout(int _intID) {

        // Incremented before the heading is built, so the block shows the new count.
        num++;
        LinearLayout LLMain = new LinearLayout(StepThree.this);
        LLMain.setId(_intID);
        LLMain.addView(textView(_intID, num));
        LLMain.addView(textViewLbl(_intID, "Name"));
        LLMain.addView(editTextName(_intID, "Enter Admin Name"));
        LLMain.addView(textViewLbl(_intID, "Email"));
        LLMain.addView(editTextEmail(_intID, "Enter Email"));
        LLMain.addView(textViewLbl(_intID, "Password"));
        LLMain.addView(editTextPassword(_intID, "Enter Password"));
        LLMain.addView(textViewLbl(_intID, "User Location"));
        LLMain.addView(spinnerView(_intID));
        LLMain.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0,0,0,60);
        LLMain.setLayoutParams(layoutParams);

        linearlayoutList.add(LLMain);
        return LLMain;
    }

    /**
     * Same layout as above, filled from saved values. It is used by loadUserInfo, which passes id
     * 1 for every rebuilt block.
     */
    private LinearLayout  linearlayout(int _intID, String name, String email, String pass, String position) {

        num++;
        LinearLayout LLMain = new LinearLayout(StepThree.this);
        LLMain.setId(_intID);
        LLMain.addView(textView(_intID, num));
        LLMain.addView(textViewLbl(_intID, "Name"));
        LLMain.addView(editTextName(_intID,"Enter User Name",name));
        LLMain.addView(textViewLbl(_intID, "Email"));
        LLMain.addView(editTextEmail(_intID, "Enter User Email",email));
        LLMain.addView(textViewLbl(_intID, "Password"));
        LLMain.addView(editTextPassword(_intID, "Enter Password",pass));
        LLMain.addView(textViewLbl(_intID, "User Location"));
        LLMain.addView(spinnerView(_intID, position));
        LLMain.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0,0,0,60);
        LLMain.setLayoutParams(layoutParams);

        linearlayoutList.add(LLMain);
        return LLMain;
    }

    /**
     * Fills a spinner with the store name first, then the main location name if one is stored,
     * then the extra locations saved as a JSON list under "locations".
     */
    public void loadUserLocations(Spinner spinner) {
        Gson gson = new Gson();
        List<String> locations = new ArrayList<String>();

        // The extra locations are a Gson-encoded list of names written elsewhere in the
        // registration flow.
        String jsonPreferences = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE).getString("locations", "");
        Type type = new TypeToken<List<String>>(){}.getType();
        locations = gson.fromJson(jsonPreferences, type);

        //add default location
        locations.add(0, prefs.getString("txtStoreName", null));

        // Example: store "S", location "L", extras ["B","C"] give [S, L, B, C]. Without a location
        // name the list is [S, B, C].
        if(prefs.getString("txtLocationName", null) !=null){
            locations.add(1, prefs.getString("txtLocationName", null));
        }
        // Selection changes need no handling here. getItems and addUserInfo read the current
        // selection directly from spinnerList.
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(StepThree.this, R.layout.spinner_item, locations );
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // apply the adapter to the spinner
        spinner.setAdapter(arrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }


    //overloaded method
    public void loadUserLocations(Spinner spinner, String position) {
        // Builds the list in the same order as above, except the main location slot is always
        // added, so a saved index such as 1 points to the same entry it pointed to when saved.
        Gson gson = new Gson();
        List<String> locations = new ArrayList<String>();

        String jsonPreferences = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE).getString("locations", "");
        Type type = new TypeToken<List<String>>(){}.getType();
        locations = gson.fromJson(jsonPreferences, type);

        // A fresh list is used, so the store name and location are prepended without touching the
        // decoded extras list.
        List<String> locList= new ArrayList<String>();
        String defaultLoc= prefs.getString("txtLocationName", null);
        String storeName= prefs.getString("txtStoreName", null);

        locList.add(storeName);
        locList.add(defaultLoc);

        for(int i=0; i < locations.size(); i++){
            locList.add(locations.get(i));
        }

        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(StepThree.this, R.layout.spinner_item, locList );
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        // apply the adapter to the spinner
        spinner.setAdapter(arrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Restores the saved index only if it falls inside the list. With 4 entries, "3" is
        // selected and "4" is ignored, leaving the default first entry.
        if(position != null){
            int ps = Integer.parseInt(position);
            if(ps < locList.size()){
                spinner.setSelection(Integer.parseInt(position));
            }

        }

    }

    /**
     * Rebuilds one block per saved name. The four lists were written by addUserInfo and share
     * indices, so entry i of each belongs to the same user.
     */
    private void  loadUserInfo() {

        Gson gson = new Gson();
        List<String> mListName = new ArrayList<String>();
        List<String> mListEmail = new ArrayList<String>();
        List<String> mListPassword = new ArrayList<String>();
        List<String> mListPosition = new ArrayList<String>();

        SharedPreferences sharedPref = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String jsonPreferencesNames = sharedPref.getString("names", "");
        String jsonPreferencesEmail = sharedPref.getString("emails", "");
        String jsonPreferencesPassword = sharedPref.getString("passwords", "");
        String jsonPreferencesPosition = sharedPref.getString("positions", "");

        Type type = new TypeToken<List<String>>() {
        }.getType();
        mListName = gson.fromJson(jsonPreferencesNames, type);
        mListEmail = gson.fromJson(jsonPreferencesEmail, type);
        mListPassword = gson.fromJson(jsonPreferencesPassword, type);
        mListPosition = gson.fromJson(jsonPreferencesPosition, type);

        // A null name list means nothing could be decoded, so no blocks are added.
        if(mListName != null){
            for (int i = 0; i < mListName.size(); i++) {
                lnAdd.addView(linearlayout(1, mListName.get(i), mListEmail.get(i), mListPassword.get(i), mListPosition.get(i)));
            }
        }


    }



    /**
     * Saves every block that has a name into four parallel JSON lists. These are read back by
     * loadUserInfo when the screen is reopened.
     */
    public void addUserInfo() {

        List<String> mListName = new ArrayList<String>();
        List<String> mListEmail = new ArrayList<String>();
        List<String> mListPassword = new ArrayList<String>();
        List<String> mListPosition = new ArrayList<String>();

        // Blocks with an empty name are skipped in all four loops. The other loops test the name
        // at the same index rather than their own field, so the saved lists stay the same length
        // and aligned.
        for(int i = 0; i < editTextListName.size(); i++){
            if(editTextListName.get(i).getText().length() > 0){
                mListName.add(editTextListName.get(i).getText().toString());
            }
        }

        for(int i = 0; i < editTextListEmail.size(); i++){
            if(editTextListName.get(i).getText().length() > 0){
                mListEmail.add(editTextListEmail.get(i).getText().toString());
            }
        }

        for(int i = 0; i < editTextListPassword.size(); i++){
            if(editTextListName.get(i).getText().length() > 0){
                mListPassword.add(editTextListPassword.get(i).getText().toString());
            }
        }

        // The spinner index is saved, not the location text. loadUserLocations maps it back onto
        // the list it builds.
        for(int i = 0; i < spinnerList.size(); i++){
            if(editTextListName.get(i).getText().length() > 0){
                mListPosition.add(String.valueOf(spinnerList.get(i).getSelectedItemPosition()));
            }
        }

        Gson gson = new Gson();

        // commit writes the lists before the caller moves on to posting or to the previous step.
        SharedPreferences sharedPref = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("names", gson.toJson(mListName));
        editor.putString("emails", gson.toJson(mListEmail));
        editor.putString("passwords", gson.toJson(mListPassword));
        editor.putString("positions", gson.toJson(mListPosition));

        editor.commit();
    }


    /**
     * Checks the admin fields in order: name, email present, email format, password, confirm
     * present, passwords equal. Only the first failure gets an error and false is returned. True
     * is returned only when all pass.
     */
    private boolean validate() {

        boolean toReturn = false;

        if(txtAdminName.getText().length() < 1){
            txtAdminName.setError("Admin name is required");
        }
        else if(txtAdminEmail.getText().length() < 1){
            txtAdminEmail.setError("Admin email is required");
        }
        else{
            // Format is checked only once the email is non-empty, because an empty email already
            // stopped at the previous branch.
            EmailValidator emailValidator = new EmailValidator();
            boolean valid = emailValidator.validateEmail(String.valueOf(txtAdminEmail.getText()));
            if(!valid){
                txtAdminEmail.setError("Invalid Email address ");
            }
            else if(txtAdminPassword.getText().length() < 1){
                txtAdminPassword.setError("Admin password is required");
            }
            else if(txtConfirmPassword.getText().length() < 1){
                txtConfirmPassword.setError("Please enter confirm password");
            }else if(!txtAdminPassword.getText().toString().equals(txtConfirmPassword.getText().toString())){
                txtConfirmPassword.setError("Password mismatched");
            }
            else {
               toReturn = true;
            }


        }

        return toReturn;
    }


    /**
     * Validation comes first, so nothing is saved or sent while the admin fields are invalid.
     */
    private void nextClick() {
        if (!validate()) {
            return;
        }
        // Saved before the network check, so the entries survive even when there is no connection
        // and the user leaves.
        this.editor.putString("txtAdminName", txtAdminName.getText().toString());
        this.editor.putString("txtAdminEmail", txtAdminEmail.getText().toString());
        this.editor.putString("txtAdminPassword", txtAdminPassword.getText().toString());
        this.editor.putString("txtConfirmPassword", txtConfirmPassword.getText().toString());
        this.editor.commit();
        // User blocks are saved as well, so that returning to this screen rebuilds them.
        addUserInfo();
        // When offline the user only sees a dialog and no request is queued.
        if (!Utilities.isDeviceOnline(this)) {
            showMessage("No network detected ,Please check your network settings");
        } else {
            postRegistration();
        }
    }

    /**
     * The sign-up: the store name, its locations (the fixed first one, then the saved extra ones), the admin, and each
     * user block that has a name, with the location name chosen in its spinner.
     */
    private String getItems() throws JSONException {
        Gson gson = new Gson();
        Type type = new TypeToken<List<String>>(){}.getType();
        JSONArray locations = new JSONArray();
        // The main location goes first, with its address, and only if a name was stored.
        if (prefs.getString("txtLocationName", "").length() > 0) {
            locations.put(new JSONObject().put("Name", prefs.getString("txtLocationName", ""))
                    .put("Address", prefs.getString("txtLocationAddress", "")));
        }
        // Names and addresses are separate lists read by the same index. For names ["B","C"],
        // addresses need entries 0 and 1 too.
        List<String> names = gson.fromJson(prefs.getString("locations", "[]"), type);
        List<String> addresses = gson.fromJson(prefs.getString("locationsAdd", "[]"), type);
        for (int i = 0; i < names.size(); i++) {
            locations.put(new JSONObject().put("Name", names.get(i)).put("Address", addresses.get(i)));
        }
        JSONArray users = new JSONArray();
        // Only blocks with a name are sent, the same rule addUserInfo uses. Index i reads the
        // matching email, password and spinner.
        for (int i = 0; i < editTextListName.size(); i++) {
            if (editTextListName.get(i).getText().length() > 0) {
                // Location is the selected spinner text, which may be the store name, the main
                // location or an extra. putOpt leaves the key out when nothing is selected.
                users.put(new JSONObject().put("ContactName", editTextListName.get(i).getText().toString().trim())
                        .put("Email", editTextListEmail.get(i).getText().toString().trim())
                        .put("Password", editTextListPassword.get(i).getText().toString())
                        .putOpt("Location", spinnerList.get(i).getSelectedItem()));
            }
        }
        // The admin account sits at the top level, next to the store name and the lists of
        // locations and users.
        JSONObject body = new JSONObject();
        body.put("StoreName", prefs.getString("txtStoreName", ""));
        body.put("Locations", locations);
        body.put("ContactName", txtAdminName.getText().toString().trim());
        body.put("Email", txtAdminEmail.getText().toString().trim());
        body.put("Password", txtAdminPassword.getText().toString());
        body.put("Users", users);
        return body.toString();
    }

    /** Posts the sign-up to account/register; Value 1 returns to Login, any other shows the server's Status. */
    private void postRegistration() {
        // If the body cannot be built the method returns quietly, and the button state is
        // unchanged.
        final String requestBody;
        try {
            requestBody = getItems();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Disabled while the request is in flight to block repeat submissions. Both the success
        // and error callbacks re-enable it.
        btnNext.setEnabled(false);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constant.API_URL + "account/register", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                btnNext.setEnabled(true);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // getInt throws if Value is missing and getString throws if Status is missing.
                    // Either case falls through to the generic failure message below.
                    if (jsonObject.getInt("Value") != 1) {
                        showMessage(jsonObject.getString("Status"));
                    } else {
                        Toast.makeText(StepThree.this, "Your store has been registered, please log in", Toast.LENGTH_LONG).show();
                        // Clearing the top of the stack and finishing this screen keeps the back
                        // button from returning into the finished sign-up.
                        Intent intent = new Intent(StepThree.this, Login.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or lacks the expected keys, is reported with a
                    // generic message.
                    e.printStackTrace();
                    showMessage("Unable to register, Please try again later");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                btnNext.setEnabled(true);
                showMessage("Network Error, Please try again");
            }
        }) {
            // Declares the JSON body so the server parses the string from getItems as JSON.
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // The body built before the request was created is sent as UTF-8 bytes.
                    return requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };
        // Each attempt waits up to 30000 ms. One retry is allowed, and the backoff multiplier of
        // 1.0 keeps the retry's timeout the same.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));
        // A later Next reuses the same queue after the first request created it.
        if (queue == null) queue = Volley.newRequestQueue(this);
        queue.add(stringRequest);
    }

    /**
     * Shows a simple dialog titled Registration with a single Okay button that only closes it.
     */
    private void showMessage(String message) {
        new AlertDialog.Builder(this)
                .setTitle("Registration")
                .setMessage(message)
                .setPositiveButton("Okay", null)
                .show();
    }

    /**
     * Saves the admin fields and the user blocks without validating them, so partial entries come
     * back when this step is reopened.
     */
    private void previousClick() {
        this.editor.putString("txtAdminName", txtAdminName.getText().toString());
        this.editor.putString("txtAdminEmail", txtAdminEmail.getText().toString());
        this.editor.putString("txtAdminPassword", txtAdminPassword.getText().toString());
        this.editor.putString("txtConfirmPassword", txtConfirmPassword.getText().toString());
        this.editor.commit();

        //Add entered data to store
        addUserInfo();


        // Moves back to StepTwo, using the helper's left-side transition.
        Utilities.StartActivityLeft(StepThree.this, StepTwo.class);
    }

    /**
     * Next sends. Any other view handled here, which is only Back as wired in onCreate, goes to
     * the previous step.
     */
    @Override
    public void onClick(View view) {
        if (view == btnNext){
            nextClick();
        }else {
            previousClick();
        }
    }

}
