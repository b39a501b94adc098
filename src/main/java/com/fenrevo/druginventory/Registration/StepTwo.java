/*
 * Collects a main location name and address plus any number of extra store locations, and saves
 * them to shared preferences. Each extra location is built at run time as a block of a heading,
 * labels and two EditTexts. The name and address fields of every extra block go into two parallel
 * lists in the order they were added. addLocations reads both lists by the same index and writes
 * them out as two JSON string arrays. On start the activity restores the saved values and rebuilds
 * one block per saved name; Next saves and moves forward, and any other click routed to this
 * listener saves the extra locations and goes back.
 */
package com.fenrevo.druginventory.Registration;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.NameValue;
import com.fenrevo.druginventory.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class StepTwo extends AppCompatActivity implements View.OnClickListener {
    Button btnNext;
    Button btnClear;
    LinearLayout lnAdd;
    LinearLayout lntx;
    EditText txtLocationName;
    EditText txtLocationAddress;
    Spinner spnPremiseType;
    Spinner spnLocalGovt;
    Spinner spnZone;
    SharedPreferences.Editor editor;
    Button btnAdd;
    Button btnBack;
    NameValue selectedPremiseType;
    NameValue selectedLocalGovt;
    NameValue selectedZone;
    /**
     * Counter for the heading number of extra blocks. It starts at 1, so the first added block is
     * labelled (2), following the fixed first location. linearlayout raises it and Clear lowers
     * it.
     */
    int num = 1;
    int removeCount = 1;
    RelativeLayout rl;
    SharedPreferences prefs;


    /**
     * Parallel to editTextListStoreAddress: index i in both lists belongs to the same extra block,
     * because each linearlayout call adds exactly one field to each list.
     */
    private List<EditText> editTextListStoreName = new ArrayList<EditText>();
    private List<EditText> editTextListStoreAddress = new ArrayList<EditText>();

    /**
     * Headings and labels created for the blocks, collected in creation order.
     */
    private List<TextView> textviewList = new ArrayList<TextView>();
    private List<TextView> textviewListLbl = new ArrayList<TextView>();

    /**
     * One entry per extra block currently on screen, in display order. Clear removes from the end
     * of this list and of both EditText lists together, so all three stay aligned.
     */
    private List<LinearLayout> linearlayoutList = new ArrayList<LinearLayout>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_step_two);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // editor is opened on the same preferences file that is read below and written again by
        // addLocations.
        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();

        txtLocationName = (EditText) findViewById(R.id.txtLocationName);
        txtLocationAddress = (EditText) findViewById(R.id.txtLocationAddress);

        lnAdd = (LinearLayout) findViewById(R.id.lnAdd);


        btnBack = (Button) findViewById(R.id.btnBack);
        btnAdd = (Button) findViewById(R.id.btnAdd);
        btnClear = (Button) findViewById(R.id.btnClear);
        lntx = (LinearLayout) findViewById(R.id.lntx);

        rl = (RelativeLayout) findViewById(R.id.rlForm);

        // Taps on the form container go through onClick, which treats any view other than btnNext
        // as Back, so they save the locations and return to Register.
        rl.setOnClickListener(this);

        btnBack.setOnClickListener(this);

        btnNext = (Button) findViewById(R.id.btnNext);

        // Saved text is restored only when a value exists; otherwise the hints stay visible.
        if (prefs.getString("txtLocationName", null) != null) {
            txtLocationName.setText(prefs.getString("txtLocationName", null));
        }
        if (prefs.getString("txtLocationAddress", null) != null) {
            txtLocationAddress.setText(prefs.getString("txtLocationAddress", null));
        }
        // getString with a non-null default returns the stored JSON or an empty string, so
        // loadStoreLocations runs on every start and deals with the empty case itself.
        if (prefs.getString("locations", "") != null) {
            loadStoreLocations();
        }

        btnNext.setOnClickListener(this);


        btnAdd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The current num is passed as the view id before linearlayout raises it: with num
                // 1 the new block gets id 1 and the heading "Store Location (2)".
                lnAdd.addView(linearlayout(num));

                // After an add the list is never empty, so Clear becomes visible here.
                if (linearlayoutList.size() > 0) {
                    btnClear.setVisibility(View.VISIBLE);

                } else {
                    btnClear.setVisibility(View.GONE);

                }

            }

        });

        btnClear.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // Visibility is decided from the count before removal. With size 1 the button
                // hides because that last block is about to go; with size 2 it stays, leaving one
                // block and a visible button.
                if (linearlayoutList.size() < 2) {
                    btnClear.setVisibility(View.GONE);
                } else {
                    btnClear.setVisibility(View.VISIBLE);
                }
                // Removes the last block from the screen and the matching entries from the three
                // parallel lists, then lowers num so the next added block reuses the same heading
                // number.
                if (linearlayoutList.size() > 0) {
                    lnAdd.removeView(linearlayoutList.get(linearlayoutList.size() - 1));
                    linearlayoutList.remove(linearlayoutList.size() - 1);
                    editTextListStoreName.remove(editTextListStoreName.size() - 1);
                    editTextListStoreAddress.remove(editTextListStoreAddress.size() - 1);
                    num = num - 1;
                }
            }
        });

    }


    /**
     * Both overloads register the new field in editTextListStoreName so addLocations can read it
     * later; the three-argument overload also pre-fills saved text.
     */
    private EditText editTextStoreName(int _intID, String hint) {
        EditText editText = new EditText(this);
        editText.setId(_intID);
        editText.setHint(hint);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextListStoreName.add(editText);
        return editText;
    }

    private EditText editTextStoreName(int _intID, String hint, String text) {
        EditText editText = new EditText(this);
        editText.setId(_intID);
        editText.setHint(hint);
        editText.setText(text);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextListStoreName.add(editText);
        return editText;
    }


    /**
     * Same as the name fields, but registered in editTextListStoreAddress, which keeps the address
     * at the same index as its name.
     */
    private EditText editTextStoreAddress(int _intID, String hint) {
        EditText editText = new EditText(this);
        editText.setId(_intID);
        editText.setHint(hint);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextListStoreAddress.add(editText);
        return editText;
    }

    private EditText editTextStoreAddress(int _intID, String hint, String text) {
        EditText editText = new EditText(this);
        editText.setId(_intID);
        editText.setHint(hint);
        editText.setText(text);
        editText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        editTextListStoreAddress.add(editText);
        return editText;
    }


    /**
     * Builds a bold, centred heading "Store Location (n)". setTextAlignment needs API 17, so older
     * devices rely on gravity alone. The view is also recorded in textviewList.
     */
    private TextView textView(int _intID, int num) {
        TextView txtviewAll = new TextView(this);
        txtviewAll.setId(_intID);
        txtviewAll.setText("Store Location (" + num + ")");
        txtviewAll.setTextSize(18);
        txtviewAll.setTypeface(null, Typeface.BOLD);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            txtviewAll.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        txtviewAll.setGravity(Gravity.CENTER_HORIZONTAL);
        txtviewAll.setLayoutParams(layoutParams);
        textviewList.add(txtviewAll);
        return txtviewAll;
    }

    /**
     * Plain full-width label, recorded in textviewListLbl.
     */
    private TextView textViewLbl(int _intID, String lbl) {
        TextView txtviewAll = new TextView(this);
        txtviewAll.setId(_intID);
        txtviewAll.setText(lbl);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtviewAll.setLayoutParams(layoutParams);
        textviewListLbl.add(txtviewAll);
        return txtviewAll;
    }

    /**
     * Raises num first so the heading shows the new count, then stacks the heading, name label,
     * name field, address label and address field vertically with a 50-pixel top margin. The block
     * is appended to linearlayoutList, keeping it aligned with the two EditText lists.
     */
    private LinearLayout linearlayout(int _intID) {
        num = num + 1;
        LinearLayout LLMain = new LinearLayout(this);
        LLMain.setId(_intID);
        LLMain.addView(textView(_intID, num));
        LLMain.addView(textViewLbl(_intID, "Location Name"));
        LLMain.addView(editTextStoreName(_intID, "Enter Location Name"));
        LLMain.addView(textViewLbl(_intID, "Location Address"));
        LLMain.addView(editTextStoreAddress(_intID, "Enter Location Address"));
        LLMain.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 50, 0, 0);
        LLMain.setLayoutParams(layoutParams);
        linearlayoutList.add(LLMain);
        return LLMain;
    }

    /**
     * Same layout as the one-argument version, with both fields pre-filled; used when rebuilding
     * saved locations.
     */
    private LinearLayout linearlayout(int _intID, String location, String address) {
        num = num + 1;
        LinearLayout LLMain = new LinearLayout(this);
        LLMain.setId(_intID);
        LLMain.addView(textView(_intID, num));
        LLMain.addView(textViewLbl(_intID, "Location Name"));
        LLMain.addView(editTextStoreName(_intID, "Enter Location Name", location));
        LLMain.addView(textViewLbl(_intID, "Location Address"));
        LLMain.addView(editTextStoreAddress(_intID, "Enter Location Address", address));
        LLMain.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 50, 0, 0);
        LLMain.setLayoutParams(layoutParams);
        linearlayoutList.add(LLMain);
        return LLMain;
    }

    @Override
    public void onClick(View view) {
        if (view == btnNext) {
            nextClick();
        } else {
            previousClick();
        }
    }

    /**
     * Writes the extra locations as two JSON arrays under "locations" and "locationsAdd". A block
     * with an empty name is skipped in both arrays, so position i still pairs a name with its
     * address: blocks (A, addrA), ("", addrB), (C, addrC) give ["A","C"] and ["addrA","addrC"].
     */
    public void addLocations() {
        List<String> mListLocation = new ArrayList<>();
        List<String> mListLocationAddress = new ArrayList<>();

        for (int i = 0; i < editTextListStoreName.size(); i++) {
            if (editTextListStoreName.get(i).getText().length() > 0) {
                mListLocation.add(editTextListStoreName.get(i).getText().toString());
            }

        }

        // Addresses are kept only where the matching location name is filled in
        for (int j = 0; j < editTextListStoreAddress.size(); j++) {
            if (editTextListStoreName.get(j).getText().length() > 0) {
                mListLocationAddress.add(editTextListStoreAddress.get(j).getText().toString());
            }

        }

        Gson gson = new Gson();

        SharedPreferences sharedPref = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("locations", gson.toJson(mListLocation));
        editor.putString("locationsAdd", gson.toJson(mListLocationAddress));
        // commit writes synchronously, so the values are stored before the next activity starts.
        editor.commit();
    }

    /**
     * Saves the fixed first location under its own keys, then the extra ones, before moving on to
     * StepThree.
     */
    private void nextClick() {
        editor.putString("txtLocationName", txtLocationName.getText().toString());
        editor.putString("txtLocationAddress", txtLocationAddress.getText().toString());
        editor.commit();
        addLocations();
        Utilities.StartActivity(StepTwo.this, StepThree.class);

    }

    /**
     * Parses both saved JSON arrays back into string lists and adds one pre-filled block per name,
     * pairing names and addresses by index. Gson returns null for an empty string, so on a first
     * visit no blocks are added and Clear keeps the visibility set in the layout.
     */
    private void loadStoreLocations() {
        Gson gson = new Gson();
        List<String> locationNames = new ArrayList<>();
        List<String> locationAddresses = new ArrayList<>();
        SharedPreferences sharedPref = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);

        String jsonPreferences = sharedPref.getString("locations", "");
        String jsonPreferencesAdd = sharedPref.getString("locationsAdd", "");
        // The TypeToken subclass captures List<String> so Gson can build a typed list despite
        // erasure.
        Type type = new TypeToken<List<String>>() {
        }.getType();
        locationNames = gson.fromJson(jsonPreferences, type);
        locationAddresses = gson.fromJson(jsonPreferencesAdd, type);

        if (locationNames!= null) {
            btnClear.setVisibility(View.VISIBLE);
            for (int i = 0; i < locationNames.size(); i++) {
                // Every rebuilt block gets id 1, while num still rises per block, so the headings
                // run (2), (3) and onward in saved order.
                lnAdd.addView(linearlayout(1, locationNames.get(i),locationAddresses.get(i)));
            }
        }
    }
    /**
     * Saves the extra locations, but not the first location's fields, before returning to
     * Register.
     */
    private void previousClick() {
        addLocations();
        Utilities.StartActivityLeft(StepTwo.this, Register.class);

    }


}
