/*
 * Store details come from preferences; the invoice, date, attendant, customer and totals come from
 * the intent extras; and the item lines come from SaleItemDataSource by the "salesid" extra. Each
 * line's total is recomputed from quantity, rate and discount. The grand totals are shown as
 * passed in, so the two are never compared.
 */
package com.fenrevo.druginventory.Sale;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.R;

import java.util.List;

/**
 * The receipt of one sale, laid out as QuickSale prints it: the store's name, address and phone,
 * the invoice, date, attendant and customer, one line per item (quantity, rate, total) and the
 * totals. Opened from SaleSuccess and SalesInvoice with the sale's extras.
 */
public class SalesReciept extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sales_reciept);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.selling_receipt);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // A key missing from preferences gives null, which the TextView shows as empty text.
        SharedPreferences sharedpreferences = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        ((TextView) findViewById(R.id.txtStoreName)).setText(sharedpreferences.getString("StoreLocationName", null));
        ((TextView) findViewById(R.id.txtStoreAddress)).setText(sharedpreferences.getString("StoreLocationAddress", null));
        ((TextView) findViewById(R.id.txtStorePhone)).setText(sharedpreferences.getString("PhoneNumber", null));

        // Defaults to 0 when the extra is missing, and the item query then runs with id 0.
        int Sales_Id = getIntent().getIntExtra("salesid", 0);
        ((TextView) findViewById(R.id.txtInvoice)).setText("Invoice No: " + getIntent().getStringExtra("invoice"));
        ((TextView) findViewById(R.id.txtDate)).setText(getIntent().getStringExtra("Date"));
        ((TextView) findViewById(R.id.txtSoldby)).setText("Attendant : " + getIntent().getStringExtra("soldby"));
        ((TextView) findViewById(R.id.txtCustomer)).setText(getIntent().getStringExtra("Customer"));
        ((TextView) findViewById(R.id.txtHead)).setText(String.format("%1$-4s %2$10s %3$10s", "Qty", "Rate", "Total"));

        // Each line's total is quantity × rate less the discount percentage, as in the cart.
        LinearLayout lnItems = (LinearLayout) findViewById(R.id.lnItems);
        List<SaleItem> items = new SaleItemDataSource(this).getSaleItemsById(Sales_Id);
        for (SaleItem item : items) {
            // Quantity and rate are stored as text; a value that is not a number makes parseDouble
            // throw a NumberFormatException, which nothing here catches.
            double sell = Double.parseDouble(item.getQuantity()) * Double.parseDouble(item.getSold_cost());
            if (!TextUtils.isEmpty(item.getDiscount())) {
                // Example: quantity 2 at rate 150 gives 300, and a discount of "10" removes 30,
                // leaving 270.0. An empty or null discount leaves the total unchanged.
                sell -= (Double.parseDouble(item.getDiscount()) / 100) * sell;
            }
            // Inflated with lnItems as the parent for its layout params but not attached, then
            // added explicitly below.
            TextView line = (TextView) getLayoutInflater().inflate(R.layout.cell_reciept_item, lnItems, false);
            // The format matches the header: quantity is left-aligned in 4 columns, and rate and
            // total are right-aligned in 10. The total is printed unrounded, e.g. "270.0", so a
            // long decimal widens the line.
            line.setText(item.getName() + "\n" + String.format("%1$-4s %2$10s %3$10s", item.getQuantity(), item.getSold_cost(), String.valueOf(sell)));
            lnItems.addView(line);
        }
        ((TextView) findViewById(R.id.txtTotalQuantity)).setText("Total Qty:  " + getIntent().getStringExtra("totalquantity"));
        ((TextView) findViewById(R.id.txtTotalValue)).setText("Total Value:  ₦" + getIntent().getStringExtra("totalamount"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The Up arrow closes the receipt with the back animation instead of the default one.
            finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
        return super.onOptionsItemSelected(item);
    }
}
