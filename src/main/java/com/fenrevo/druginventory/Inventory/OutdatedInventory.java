/*
 * Lists the inventory rows whose expiry date is less than 90 days away or already past. A
 * background thread reads every row from InventoryDataSource, keeps those that checkDate accepts,
 * and posts them into one list shared by the RecyclerView adapter and the search box's suggestion
 * adapter. Picking a suggestion re-reads that row by id. For account type "1" it then opens
 * EditInventory and closes this screen; any other account type gets a refusal toast.
 */
package com.fenrevo.druginventory.Inventory;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevo.druginventory.Adapter.OutdatedAdapter;
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OutdatedInventory extends AppCompatActivity {


    RecyclerView listViewInventory;
    TextView txtloading;
    AutoCompleteTextView edtInventory;
    ArrayAdapter<Inventory> adapterNew;
    /**
     * Shared by inventoryAdapter and adapterNew, so it is filled in place and never reassigned
     * after onCreate.
     */
    List<Inventory> listInventory;
    LinearLayout lntNoGoods;
    InventoryDataSource inventoryDataSource;
    OutdatedAdapter inventoryAdapter;

    LinearLayoutManager mLayoutManager;


    TextView prodctCount;
    SharedPreferences prefs;

    @Override
    protected void  onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_outdated);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        listViewInventory = findViewById(R.id.listViewInventory);
        lntNoGoods=findViewById(R.id.lntNoGoods);
        listInventory = new ArrayList<>();
        inventoryDataSource = new InventoryDataSource(this);
        // Only the account type is read from these preferences, and only when a suggestion is
        // clicked.
        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, MODE_PRIVATE);
        prodctCount=findViewById(R.id.prodctCount);
        // Found here before the loader thread starts, so the Runnables posted by loadOutdated can
        // hide it.
        txtloading=findViewById(R.id.txtloading);
        inventoryAdapter = new OutdatedAdapter(listInventory, this, this);
        // Stable ids require OutdatedAdapter to report a fixed id for each row.
        inventoryAdapter.setHasStableIds(true);
        listViewInventory.setAdapter(inventoryAdapter);
        mLayoutManager = new LinearLayoutManager(this);
        listViewInventory.setLayoutManager(mLayoutManager);
        listViewInventory.setHasFixedSize(true);

        RecyclerView.ItemAnimator animator = listViewInventory.getItemAnimator();
        // Turning off change animations stops rebound rows from cross-fading on refresh.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listViewInventory.getContext(),
                mLayoutManager.getOrientation());

        listViewInventory.addItemDecoration(dividerItemDecoration);


        // Suggestions come only from expiring rows, because adapterNew wraps the same filtered
        // list.
        adapterNew = new ArrayAdapter<>(OutdatedInventory.this,android.R.layout.simple_dropdown_item_1line, listInventory);
        edtInventory =findViewById(R.id.edtInventory);
        edtInventory.setAdapter(adapterNew);
        edtInventory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Inventory selected = (Inventory) parent.getItemAtPosition(position);

                // The selected row is read again from InventoryDataSource by inventoryId, and the
                // editor receives that copy.
                final Inventory inventory = inventoryDataSource.getInventoryById(selected.inventoryId);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtInventory.getWindowToken(), 0);
                edtInventory.setText("");
                String AccountType = prefs.getString("AccountType", null);
                // Only account type "1" may edit; other account types get a toast and stay on this
                // screen.
                if (AccountType.equals("1")){
                    Intent intent = new Intent(OutdatedInventory.this, EditInventory.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Non-price fields are sent as text via String.valueOf, as the editor expects.
                    intent.putExtra("productId",String.valueOf(inventory.productId));
                    intent.putExtra("sellingPrice",inventory.sellingPrice);
                    intent.putExtra("costPrice",inventory.costPrice);
                    intent.putExtra("quantity",String.valueOf(inventory.quantity));
                    intent.putExtra("reorderLevel",String.valueOf(inventory.reorderLevel));
                    intent.putExtra("packingType",String.valueOf(inventory.packetType));
                    intent.putExtra("inventoryServerId",String.valueOf(inventory.ServerId));
                    intent.putExtra("ExpiryDate",String.valueOf(inventory.expiryDate));
                    intent.putExtra("batchName",String.valueOf(inventory.getBatchName()));
                    Log.d("Packetvalue","packetType "+inventory.packetType+" "+inventory.ServerId);

                    startActivity(intent);
                    overridePendingTransition(R.anim.right_to_left, R.anim.right);
                    // finish() closes this screen once the editor has been started.
                    finish();
                }
                else{
                    Toast.makeText(OutdatedInventory.this, "Sorry, you are not authorized to edit inventory", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Filtering runs off the main thread; the rows found and the view changes are posted
        // through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadOutdated();

            }
        }).start();
    }



    /**
     * Appends matching rows to listInventory on the UI thread without clearing it first, so it is
     * meant to run once per screen. Rows with no expiry date, or with one that checkDate cannot
     * parse, are left out.
     */
    public void loadOutdated(){

        try {
            // Filtering happens here, in memory, over the whole result of getAllInventory.
            List<Inventory> listTotal = inventoryDataSource.getAllInventory();
            final List<Inventory> found = new ArrayList<>();
            for (Inventory inventory:listTotal){
                // Null and empty dates are skipped before parsing, so checkDate only ever receives
                // non-empty text.
                if (inventory.expiryDate == null || inventory.expiryDate.isEmpty()){
                    continue;
                }

                else if (checkDate(inventory.expiryDate)){
                    found.add(inventory);
                }
            }
            if (listInventory != null) {
                Log.d("inventory", "Inevtory_items" + found.size());
                // With no matches the empty-state layout is shown and the count text is left
                // unchanged.
                if (found.size() < 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            lntNoGoods.setVisibility(View.VISIBLE);
                            txtloading.setVisibility(View.GONE);
                        }
                    });


                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After adding the rows, both adapters are notified so the
                            // RecyclerView and the suggestion filter match the list.
                            listInventory.addAll(found);
                            prodctCount.setText(listInventory.size()+" Inventory Item(s)");
                            txtloading.setVisibility(View.GONE);

                            lntNoGoods.setVisibility(View.GONE);

                            inventoryAdapter.notifyDataSetChanged();

                            adapterNew.notifyDataSetChanged();
                        }
                    });
                }
            }

        } catch (Exception ex) {

        }
    }

    /**
     * Returns true when expiryDate is less than 90 whole days ahead, which includes any past date.
     * Returns false for text that does not parse.
     */
    public boolean checkDate(String expiryDate) {

        // The pattern is a two-digit day, a month abbreviation and a two-digit year. Month names
        // are matched in English, as the expiry dates are stored. Two-digit years are placed
        // between 80 years before and 20 years after now.
        DateFormat inputFormat = new SimpleDateFormat("dd-MMM-yy", Locale.US);
        Date givendate;
        try {
            // SimpleDateFormat is lenient by default, so a day such as 32 rolls over into the next
            // month instead of failing, and text after a valid date is ignored.
            givendate = inputFormat.parse(expiryDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }

        // Now includes the time of day, while the parsed expiry date falls at midnight in the
        // default time zone.
        Date currentdate = Calendar.getInstance().getTime();
        long diff = givendate.getTime() - currentdate.getTime();

        // Integer division truncates toward zero: 89.5 days ahead gives 89 and counts, 90.2 days
        // gives 90 and does not, and up to a day in the past also gives 0.
        long diffdays = diff / (1000 * 60 * 60 * 24);
        if(diffdays < 90) {
            // expires within 90 days or has already expired
            return true;
        } else {
            return false;
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled; any other id returns true.
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish() comes before overridePendingTransition so the back animation applies to
                // this exit.
                this.finish();
                overridePendingTransition(R.anim.back_in, R.anim.back_out);
                return super.onOptionsItemSelected(item);
            default:
                break;
        }
        return true;
    }

}
