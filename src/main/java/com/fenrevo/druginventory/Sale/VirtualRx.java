/*
 * onCreate first closes the log row named by "payloadId", then parses the payload and fills in the
 * customer fields and one text row per product. Any JSON error stops the filling at that point,
 * logs it and shows a toast; the views filled before the error stay on screen.
 */
package com.fenrevo.druginventory.Sale;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A customer's request pushed through Virtual Rx, from the "payload" extra: the customer's name and phone and each
 * product with its quantity, in the shape a store posts to PushSaleIn ({"PushSaleIn":{...},"PushProductIn":[...]}).
 * Opened from the activity log, the "payloadId" extra names the log row, which is then marked "closed".
 */
public class VirtualRx extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtual_rx);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // 0 when the extra is absent, and then no log row is touched.
        int payloadId = getIntent().getIntExtra("payloadId", 0);
        if (payloadId != 0) {
            // Done before parsing, so the row is closed even when the payload below turns out to
            // be unreadable.
            new ActivityLogDataSource(this).updateRead(payloadId, "closed");
        }

        TextView txtCustomerName = (TextView) findViewById(R.id.txtCustomerName);
        TextView txtCustomerPhone = (TextView) findViewById(R.id.txtCustomerPhone);
        LinearLayout productList = (LinearLayout) findViewById(R.id.productList);
        try {
            JSONObject request = new JSONObject(getIntent().getStringExtra("payload"));
            JSONObject sale = request.getJSONObject("PushSaleIn");
            // getString throws JSONException for a missing key, which the catch below handles;
            // name and phone are set before any product is read.
            txtCustomerName.setText(sale.getString("CustomerName"));
            txtCustomerPhone.setText(sale.getString("CustomerPhone"));
            JSONArray products = request.getJSONArray("PushProductIn");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                TextView row = new TextView(this);
                row.setPadding(0, 8, 0, 8);
                // getString also returns numeric values as text, so a Quantity sent as 2 or as "2"
                // prints the same, e.g. "2 x " followed by the product name.
                row.setText(product.getString("Quantity") + " x " + product.getString("ProductName"));
                productList.addView(row);
            }
        } catch (JSONException e) {
            Log.e("VirtualRx", "payload: " + e.getMessage());
            Toast.makeText(this, "Unable to read this request", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up simply finishes with the default transition; unlike the receipt screen, no back
            // animation is set.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
