/*
 * Builds a purchase order from products that need restocking. On creation it merges the rows saved
 * in the reorder table with each inventory row whose quantity has fallen to or below its reorder
 * level, and shows them in a multiple-choice list. Picking a product in the autocomplete box saves
 * a new reorder row and appends it to that list. The order button sums the checked quantities,
 * collects the checked rows as sale items and opens a preview dialog. Pressing Process there
 * stores the order and its items, removes the ordered products from the reorder table and closes
 * the screen. Counting and collecting read widgets by position from views the adapter builds, so
 * these methods and the row layout must change together.
 */
package com.fenrevo.druginventory.Inventory;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevo.druginventory.Adapter.OrderPreviewAdapter;
import com.fenrevo.druginventory.Adapter.ReOrderAdapter;
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.DataSource.OrderItemDatabase;
import com.fenrevo.druginventory.DataSource.OrdersDataSource;
import com.fenrevo.druginventory.DataSource.ReorderDataSource;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReorderList extends AppCompatActivity {
    Button makeOrder;
    /**
     * getOrdersCount writes its running sum here; getOrders only resets it to 0.
     */
    int orderCount = 0;
    ArrayAdapter adapter;
    ReOrderAdapter reorderAdapter;
    /**
     * listInventory holds every inventory row; reorderlistdata holds the rows saved in the reorder
     * table.
     */
    List<Inventory> listInventory,reorderlistdata;
    /**
     * getOrders refills this list in place and the Process handler iterates it, so the preview and
     * the saved items come from the same list.
     */
    List<SaleItem> orderlistdata;
    /**
     * Backing list of reorderAdapter: new rows appear by appending here and calling
     * notifyDataSetChanged, and the count and collect methods walk it by adapter index.
     */
    ArrayList<Inventory> ReorderListItems;
    ListView reorderListView;
    View dialogView;
    AlertDialog previewDialog;
    OrdersDataSource ordersDataSource;
    OrderItemDatabase orderItemDatabase;
    ReorderDataSource reorderDataSource;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reorder_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        ReorderListItems =  new ArrayList<Inventory>();
        InventoryDataSource inventoryDataSource = new InventoryDataSource(this);
        reorderDataSource = new ReorderDataSource(this);
        ordersDataSource = new OrdersDataSource(this);
        orderItemDatabase = new OrderItemDatabase(this);
        listInventory = inventoryDataSource.getAllInventory();


        reorderListView = (ListView)findViewById(R.id.reorder_list);
        makeOrder = (Button)findViewById(R.id.makeOrder);
        makeOrder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count comes from every row the adapter holds, so zero means no row is checked.
                if (getOrdersCount() < 1) {
                    Toast.makeText(ReorderList.this, "Please select at least one item you wish to order for", Toast.LENGTH_SHORT).show();
                }
                else {
                    Sale sale = new Sale();
                    // The date is stored as text in the device locale's medium style, so its exact
                    // form varies with the locale.
                    DateFormat myFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
                    String date = myFormat.format(new Date());
                    sale.setDateCreated(date);
                    // The total quantity is the sum of the checked quantities, not the number of
                    // checked rows.
                    sale.setTotalQuantity(getOrdersCount());
                    // getOrders returns the orderlistdata field itself, which the Process handler
                    // later reads directly.
                    showPreview(getOrders(), sale);
                }
            }
        });

        final AutoCompleteTextView edtProduct = (AutoCompleteTextView) findViewById(R.id.edtProduct);
        List<Product> products = Utilities.getProduct(ReorderList.this);

        // Suggestions come from the product list loaded just above, and each entry is shown
        // through its Product's toString.
        adapter = new ArrayAdapter<Product>(this, android.R.layout.simple_dropdown_item_1line, products);
        reorderlistdata = new ArrayList<Inventory>();
        orderlistdata = new ArrayList<SaleItem>();
        // The empty list made above is replaced at once by the reorder table's rows.
        reorderlistdata = reorderDataSource.getAllInventory();


        // Saved reorder rows come first, then low-stock inventory; nothing removes a product that
        // is in both sources, so it can be listed twice.
        ReorderListItems.addAll(reorderlistdata);
        for (Inventory inventory : listInventory) {
            // The reorder level is compared as a double and the test is inclusive: level 10 with
            // quantity 10 is added, while quantity 11 is not.
            if (Double.valueOf(inventory.getReorderLevel()) >= inventory.getQuantity()){
                ReorderListItems.add(inventory);
            }
        }

        if (ReorderListItems != null){
            reorderAdapter = new ReOrderAdapter(this, R.layout.cell_reorder_layout,ReorderListItems);
            // The checked state read later comes from the CheckBox inside each row view.
            reorderListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            reorderListView.setAdapter(reorderAdapter);
        }
        edtProduct.setAdapter(adapter);
        edtProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                edtProduct.clearFocus();


                Product selected = (Product) parent.getItemAtPosition(position);
                // The picked entry is looked up again by its name; a null or nameless result only
                // shows a toast and adds no row.
                Product product = Utilities.getProductByName(ReorderList.this, selected.name);

                if (product == null || TextUtils.isEmpty(product.getName())) {
                    Toast.makeText(ReorderList.this, "Unable to get product", Toast.LENGTH_LONG).show();
                }else {
                    // Stores a new reorder row for the product, with 1 as the second argument and
                    // zero or empty values for the rest, and returns its row id.
                    long reorderId = reorderDataSource.createInventory
                            (
                                    product.getProductId(), 1, 0, 0,
                                    "", "","","",0, 0
                            );


                    // Hide soft keyboard when item is selected
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edtProduct.getWindowToken(), 0);

                    Log.d("Sales ID", "Added ID: " + reorderDataSource.getInventoryById(reorderId));
                    // The row is read back by id, so the list shows what was stored rather than
                    // the picked Product.
                    ReorderListItems.add(reorderDataSource.getInventoryById(reorderId));

                    // Clearing the box readies it for the next search; the new row appears once
                    // the adapter is notified.
                    edtProduct.setText("");
                    //notifyAdapter
                    reorderAdapter.notifyDataSetChanged();
                }
            }
        });
        
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The back animation runs after finish, and the item is still passed on to super.
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Reads the checked state and quantity from a row view the adapter binds for each row, on
     * screen or not, so it depends on the cell layout: checkbox first, quantity field inside the
     * third child. A checked row whose quantity is blank, non-numeric or 0 adds 1. For example,
     * quantities 3 and blank give 4.
     */
    public int getOrdersCount() {
        int cnt = reorderAdapter.getCount();
        // The sum is reset on each call so that repeated calls do not add up; the Process handler
        // calls this again after saving.
        orderCount = 0;
        for (int i = 0; i < cnt; i++) {
            int quantity= 0;
            LinearLayout item = (LinearLayout) reorderAdapter.getView(i, null, reorderListView);
            LinearLayout row = (LinearLayout) item.getChildAt(0);
            CheckBox checkBox = (CheckBox) row.getChildAt(0);
            LinearLayout quantityLayout = (LinearLayout)row.getChildAt(2);
            EditText editTextQt = (EditText)quantityLayout.getChildAt(0);
            try{
                quantity = Integer.parseInt(editTextQt.getText().toString());
            }catch (Exception e){

            }

            if (checkBox.isChecked()) {
                if (quantity != 0){
                    orderCount += quantity;
                }else {
                    orderCount ++;
                }

            }
        }

        return orderCount;
    }
    /**
     * Builds one SaleItem per checked row and refills orderlistdata in place. The returned list is
     * that same field, which the Process button later iterates.
     */
    public List<SaleItem> getOrders() {
        int cnt = reorderAdapter.getCount();
        orderCount = 0;
        orderlistdata.clear();
        for (int i = 0; i < cnt; i++) {

            SaleItem saleItem = new SaleItem();
            LinearLayout item = (LinearLayout) reorderAdapter.getView(i, null, reorderListView);
            LinearLayout row = (LinearLayout) item.getChildAt(0);
            CheckBox checkBox = (CheckBox) row.getChildAt(0);
            // Same row layout as getOrdersCount; the id text is the second child of the
            // RelativeLayout in column 1.
            RelativeLayout childRelative = (RelativeLayout)row.getChildAt(1);
            TextView textViewID = (TextView)childRelative.getChildAt(1);
            LinearLayout quantityLayout = (LinearLayout)row.getChildAt(2);
            EditText editTextQt = (EditText)quantityLayout.getChildAt(0);

            if (checkBox.isChecked()) {

                String productID = textViewID.getText().toString();
                // A row whose id text reads "null" is still added, with no inventory id set; any
                // other non-numeric text throws NumberFormatException here.
                if (productID != null && !productID.equals("null")) {

                    saleItem.setInventoryId(Integer.parseInt(productID));
                }

                // The quantity is kept as raw text, so a blank field gives an empty quantity here,
                // while getOrdersCount counts it as 1.
                String productQt = editTextQt.getText().toString();
                if (productQt != null && !productQt.equals("null")) {
                    saleItem.setQuantity(productQt);
                }
                orderlistdata.add(saleItem);
            }
        }
        return orderlistdata;
    }
    /**
     * Shows the chosen items and saves the order only when Process is pressed. The dialog is kept
     * in previewDialog so the click handler can dismiss it.
     */
    public void showPreview(List<SaleItem> items, final Sale sale) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // The layout is inflated without a parent because the dialog supplies its own container.
        dialogView = getLayoutInflater().inflate(R.layout.order_preview, null);
        dialogBuilder.setView(dialogView);

        ListView previewListView = (ListView) dialogView.findViewById(R.id.listViewItems);
        // The preview lists the items passed in, which is the same list the Process handler saves.
        OrderPreviewAdapter previewAdapter = new OrderPreviewAdapter(this, R.layout.order_preview_item, items);
        previewListView.setAdapter(previewAdapter);

        Button btn = (Button) dialogView.findViewById(R.id.btnCheckout);
        btn.setText("Process");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // createOrder returns the new order's row id; the check below treats 0 or less as
                // a failure.
                long orderId = ordersDataSource.createOrder(sale);

                // Items are written before orderId is checked, so they are stored with saleId set to
                // orderId even when that value is not positive.
                for (SaleItem item : orderlistdata) {
                    item.saleId = orderId;
                    Log.d("Order_Date", "Order_Date: "+item.getServerInventoryId());
                    orderItemDatabase.createOrderItem(item);
                }

                if (orderId > 0) {
                    // The ordered products leave the reorder table only once the order is stored.
                    for (SaleItem item : orderlistdata) {
                        // Entries are removed by the item's inventory id, the value getOrders read
                        // from each row's id text.
                        reorderDataSource.deleteEntrybyProductId(item.getInventoryId());
                    }
                    // The count is recomputed from the rows at this moment.
                    Toast.makeText(ReorderList.this, "Succesfully processed " + getOrdersCount() + " product order(s) ", Toast.LENGTH_SHORT).show();
                    previewDialog.dismiss();
                    finish();
                }
                else {

                    // On failure the dialog stays open, so Process can be pressed again with the
                    // same items.
                    Toast.makeText(ReorderList.this, "Action failed, please try again", Toast.LENGTH_SHORT).show();

                }


            }
        });
        // previewDialog must be set before the dialog is shown, because the Process handler
        // dismisses it.
        previewDialog = dialogBuilder.create();
        previewDialog.show();
    }



}
