/*
 * Loads every stored customer when the screen is created and hands the list to CustomerAdapter for
 * display; the toolbar's Up arrow closes the screen with a back animation.
 */
package com.fenrevo.druginventory.CustomerModule;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ListView;

import com.fenrevo.druginventory.Adapter.CustomerAdapter;
import com.fenrevo.druginventory.DataSource.CustomerDataSource;
import com.fenrevo.druginventory.Model.Customer;
import com.fenrevo.druginventory.R;

import java.util.List;

/**
 * The store's customers (added at checkout), each with a delete icon.
 */
public class CustomerActivity extends AppCompatActivity {

    ListView listCustomer;
    List<Customer> customerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customer);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after the setSupportActionBar call above.
        getSupportActionBar().setTitle(R.string.selling_customers);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listCustomer = (ListView) findViewById(R.id.listCustomer);
        // Shown instead of the list once it is empty, also after the last row is deleted.
        listCustomer.setEmptyView(findViewById(R.id.txtNoCustomer));
        // The table is read only here, so changes made by other screens appear the next time this
        // one is created.
        customerList = new CustomerDataSource(this).getAllCustomer();
        listCustomer.setAdapter(new CustomerAdapter(this, R.layout.cell_customer, customerList));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // The transition call comes right after finish so it applies to this screen's exit.
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
        // Super's result is returned for every item, Up included.
        return super.onOptionsItemSelected(item);
    }
}
