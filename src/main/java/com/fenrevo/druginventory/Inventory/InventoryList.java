/*
 * Shows the store's inventory rows in a scrolling list and a type-ahead search box, both backed by
 * one shared list that a background thread fills from InventoryDataSource. Picking a search
 * suggestion re-reads that row by id. For account type "1" it then opens EditInventory with the
 * row's fields as extras and closes this screen; any other account type gets a refusal toast. The
 * options menu exports the loaded rows to CSV or opens OutdatedInventory, and both actions need a
 * non-empty list, so they only work once loading has finished. A camera permission result with
 * request code 2 leads into barcode scanning, which looks up the scanned value.
 */
package com.fenrevo.druginventory.Inventory;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerBuilder;
import com.fenrevo.druginventory.Adapter.InventoryAdapter;
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.ExportDatabaseCSVTask;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.R;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.List;

public class InventoryList extends AppCompatActivity {


    RecyclerView listViewInventory;
    TextView txtloading;
    AutoCompleteTextView edtInventory;
    ArrayAdapter<Inventory> adapterNew;
    ArrayAdapter<String> adapterR;
    String StoreLocationId, storeId;
    /**
     * The single list object that both inventoryAdapter and adapterNew wrap; it is assigned once
     * in onCreate and only changed in place afterwards.
     */
    List<Inventory> listInventory;
    LinearLayout lntNoGoods;
    InventoryDataSource inventoryDataSource;
    InventoryAdapter inventoryAdapter;

    ProgressBar progressBar;
    /**
     * Bundle key under which onSaveInstanceState stores barcodeResult.
     */
    public static final String BARCODE_KEY = "BARCODE";
    ArrayList<String> ReorderList;

    LinearLayoutManager mLayoutManager;


    TextView prodctCount;
    SharedPreferences prefs;


    @Override
    protected void  onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inventory_list);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        listViewInventory = findViewById(R.id.listViewInventory);


         // Store ids and, later, the account type are all read from this one private preferences
         // file.
         prefs = getSharedPreferences(
                Constant.PREFERENCE_NAME, MODE_PRIVATE);
         storeId = prefs.getString("StoreId", null);
         StoreLocationId = prefs.getString("StoreLocationId", null);


        lntNoGoods=findViewById(R.id.lntNoGoods);
        prodctCount=findViewById(R.id.prodctCount);
        listInventory = new ArrayList<>();
        inventoryDataSource = new InventoryDataSource(this);
        inventoryAdapter = new InventoryAdapter(listInventory, this, this);
        // Stable ids require InventoryAdapter to report a fixed id for each row, so rows can be
        // matched across notifyDataSetChanged.
        inventoryAdapter.setHasStableIds(true);
        listViewInventory.setAdapter(inventoryAdapter);
        mLayoutManager = new LinearLayoutManager(this);
        listViewInventory.setLayoutManager(mLayoutManager);
        // A fixed size means changes to the adapter's contents do not make the RecyclerView
        // re-measure itself, only its items.
        listViewInventory.setHasFixedSize(true);

        RecyclerView.ItemAnimator animator = listViewInventory.getItemAnimator();
        // Turning off change animations stops rebound rows from cross-fading when the list is
        // refreshed.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listViewInventory.getContext(),
                mLayoutManager.getOrientation());

        listViewInventory.addItemDecoration(dividerItemDecoration);

        FloatingActionButton fab = findViewById(R.id.fab);


            // Account type "2" hides the add button and any other value shows it. The preference
            // is read with a null default, so it must already be stored when this screen opens.
            String AccountType = prefs.getString("AccountType", null);
            if (AccountType.equals("2"))
            {
                fab.setVisibility(View.GONE);
            }
            else {
                fab.setVisibility(View.VISIBLE);
            }
            fab.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    Utilities.StartActivity(InventoryList.this, AddInventory.class);
                }
            });



        // adapterNew wraps the same listInventory as the RecyclerView adapter, so suggestions come
        // from each Inventory's toString and stay empty until loading fills the list.
        adapterNew = new ArrayAdapter<>(InventoryList.this,android.R.layout.simple_dropdown_item_1line, listInventory);
        edtInventory =findViewById(R.id.edtInventory);
        edtInventory.setAdapter(adapterNew);
        edtInventory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Inventory selected = (Inventory) parent.getItemAtPosition(position);

                // The suggestion is a row loaded earlier; it is read again from
                // InventoryDataSource by inventoryId, and the editor gets that fresh copy.
                final Inventory inventory = inventoryDataSource.getInventoryById(selected.inventoryId);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(edtInventory.getWindowToken(), 0);
                edtInventory.setText("");
                String AccountType = prefs.getString("AccountType", null);
                // Only account type "1" may edit, and the type is read again at click time rather
                // than cached.
                if (AccountType.equals("1")){
                    Intent intent = new Intent(InventoryList.this, EditInventory.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Every extra except the two prices is passed through String.valueOf, so the
                    // editor receives text; a null expiryDate or batch name arrives as the string
                    // "null".
                    intent.putExtra("productId",String.valueOf(inventory.productId));
                    // The prices are put unconverted, so their extra type follows the field types
                    // of Inventory.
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
                    // finish() closes this list once the editor has been started.
                    finish();
                }
                else{
                    Toast.makeText(InventoryList.this, "Sorry, you are not authorized to edit inventory", Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Loading runs off the main thread. The rows read and every view change inside
        // loadInventories are posted through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadInventories();
            }
        }).start();
    }






    /**
     * Refills listInventory in place on the UI thread rather than replacing it, because both
     * adapters hold that same list object. After any change, both adapters must be notified.
     */
    public void loadInventories(){

            try {
                ArrayList<String> list = new ArrayList<>();
                // The query result is held in a final local so the posted Runnables can capture
                // it.
                final List<Inventory> inventories = inventoryDataSource.getAllInventory();

                // txtloading is looked up here on the worker thread but is only touched inside the
                // posted Runnables.
                txtloading = findViewById(R.id.txtloading);

                // listInventory is assigned in onCreate before the thread starts, so this check
                // passes for the load started there.
                if (listInventory != null) {
                    Log.d("inventory", "Inevtory_items" + inventories.size());
                    // With no rows the list is left as it is, so the count shows 0 and txtloading
                    // shows the empty-store message instead of being hidden.
                    if (inventories.size() < 1) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // This code already runs on the main thread, so the nested
                                // runOnUiThread executes its body immediately.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        prodctCount.setText(listInventory.size()+" Inventory Item(s)");
                                        txtloading.setText("No Inventory Available \n\n You can request for a bulk upload \nby sending us a mail at " +
                                                "\nsupport@mail.example");
                                    }
                                });

                            }
                        });


                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Clearing before addAll means a repeated load replaces the rows
                                // instead of doubling them.
                                listInventory.clear();
                                listInventory.addAll(inventories);
                                prodctCount.setText(listInventory.size()+" Inventory Item(s)");
                                lntNoGoods.setVisibility(View.GONE);

                                inventoryAdapter.notifyDataSetChanged();
                                adapterNew.notifyDataSetChanged();
                                txtloading.setVisibility(View.GONE);
                            }
                        });
                    }
                }

            } catch (Exception ex) {

            }
        }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // barcodeResult is stored under BARCODE_KEY before the superclass saves the view state.
        outState.putParcelable(BARCODE_KEY, barcodeResult);
        super.onSaveInstanceState(outState);
    }

    private Barcode barcodeResult;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only request code 2 is handled here; any other code is passed on to the superclass.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // An empty grantResults means the request was interrupted; that case and a denial both
        // fall through to the error dialog.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
            return;
        }

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error")
                .setMessage(R.string.no_camera_permission)
                .setPositiveButton(android.R.string.ok, listener)
                .show();
    }


    /**
     * Reached from onRequestPermissionsResult once the permission for request code 2 has been
     * granted.
     */
    private void startScan() {

        /**
         * Build a new MaterialBarcodeScanner
         */
        final MaterialBarcodeScanner materialBarcodeScanner = new MaterialBarcodeScannerBuilder()
                .withActivity(this)
                .withEnableAutoFocus(true)
                .withBleepEnabled(true)
                .withBackfacingCamera()
                .withCenterTracker()
                .withText("Scanning...")

                .withResultListener(new MaterialBarcodeScanner.OnResultListener() {
                    @Override
                    public void onResult(Barcode barcode) {
                        // The scanned raw value is looked up through Utilities.getInventory, and
                        // an empty selling price is taken to mean no product matched.
                        final Inventory inventory = Utilities.getInventory(InventoryList.this, barcode.rawValue);
                        String price = inventory.getSellingPrice();
                        if (TextUtils.isEmpty(price)) {
                            Toast.makeText(InventoryList.this, "Unable to get product", Toast.LENGTH_LONG).show();
                        }
                    }
                }).build();
        materialBarcodeScanner.startScan();
    }



    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // finish() runs before overridePendingTransition so the back animation applies to
                // this activity's exit.
                this.finish();
                overridePendingTransition(R.anim.back_in, R.anim.back_out);
                return super.onOptionsItemSelected(item);
            case R.id.export:
                // Export needs loaded rows; with an empty list nothing happens and no message is
                // shown.
                if(listInventory != null && listInventory.size() != 0) {
                    try{
                        // The task receives the live listInventory with the label "Inventory";
                        // anything thrown while starting it is ignored.
                        ExportDatabaseCSVTask task = new ExportDatabaseCSVTask(this,listInventory,"Inventory");
                        task.execute();
                    }
                    catch (Exception ex){
                    }
                }
                break;
            case R.id.expires:

                // OutdatedInventory loads its own rows, so this list is only used to check that
                // some inventory exists.
                if(listInventory != null && listInventory.size() != 0) {
                    Utilities.StartActivity(InventoryList.this,OutdatedInventory.class);
                }
                else {
                    Toast.makeText(this, "You have no inventories", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
        // Every id other than home, including unknown ones, returns true and so consumes the
        // selection.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // R.menu.export supplies the export and expires items handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.export,menu);
        return true;
    }

}
