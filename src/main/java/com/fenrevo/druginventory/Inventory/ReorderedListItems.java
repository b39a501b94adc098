/*
 * Shows the items of one stored order along with its date and total quantity. The order id, date
 * and quantity arrive as intent extras. The id selects the item rows from the order item database,
 * and the date and quantity are shown exactly as received.
 */
package com.fenrevo.druginventory.Inventory;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrevo.druginventory.Adapter.OrderInfoAdapter;
import com.fenrevo.druginventory.DataSource.OrderItemDatabase;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.R;

import java.util.List;

public class ReorderedListItems extends AppCompatActivity {
    OrderItemDatabase orderItemDatabase;
    ListView listviewoforders;
    List<SaleItem> listoforderitems;
    TextView totalQuantity,date;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarr);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        totalQuantity = (TextView) findViewById(R.id.txtQuantity);
        date = (TextView) findViewById(R.id.txtDate);
        listviewoforders = (ListView) findViewById(R.id.listViewItems);

        String Sale_Date = getIntent().getStringExtra("Date");
        String TotalQuantitytxt = getIntent().getStringExtra("totalquantity");
        // A missing salesid falls back to 0, which is passed to the item lookup like any other id.
        int Sales_Id = getIntent().getIntExtra("salesid", 0);

        orderItemDatabase = new OrderItemDatabase(this);
        listoforderitems = orderItemDatabase.getOrderItemsById(Sales_Id);

        OrderInfoAdapter orderInfoAdapter = new OrderInfoAdapter(this, R.layout.cell_orderitems, listoforderitems);
        listviewoforders.setAdapter(orderInfoAdapter);

        // If the totalquantity extra is missing, string concatenation shows the word null in its
        // place.
        totalQuantity.setText("Quantity: "+TotalQuantitytxt+" Product Items(s)");
        date.setText("Date: " + Sale_Date);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes with the back animation; every other item is reported as handled by
        // returning true, without passing it to super.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
}
