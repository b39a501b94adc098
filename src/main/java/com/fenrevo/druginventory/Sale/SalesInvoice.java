/*
 * Shows the details of one sale, passed in by the launching screen. The header values come
 * straight from the starting intent's extras. The list of sold items is loaded from the local
 * SaleItemDataSource by the sale id and shown in a ListView through SalesInfoAdapter. The options
 * menu either closes the screen or opens SalesReciept, passing along the same extras, so both
 * screens show identical header data.
 */
package com.fenrevo.druginventory.Sale;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenrevo.druginventory.Adapter.SalesInfoAdapter;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.R;

import java.io.File;
import java.util.List;

@SuppressWarnings("All")
public class SalesInvoice extends AppCompatActivity {
    TextView TotalAmount;
    TextView Customer_Name;
    TextView TotalQuantity;
    TextView txtSoldby;
    TextView Invoice;
    TextView datetext;
    ListView listviewofsales;
    /**
     * Opened in onCreate and used to load the rows that back the item list.
     */
    SaleItemDataSource saleItemDataSource;
    /**
     * Items belonging to the sale id given in the intent; the adapter shows this list directly.
     */
    List<SaleItem> listofsalesitems;
    Bitmap bitmap;
    File myPath;
    ImageView createdonline;
    String path;
    SaleItem test;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sales_info);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarr);
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        TotalAmount = (TextView)findViewById(R.id.txtTotalAmount);
        Invoice = (TextView)findViewById(R.id.txtInvoiceId);
        Customer_Name = (TextView)findViewById(R.id.txtCustomer);
        TotalQuantity = (TextView)findViewById(R.id.txtQuantity);
        datetext = (TextView)findViewById(R.id.txtDate);
        txtSoldby = (TextView)findViewById(R.id.txtSoldby);
        listviewofsales = (ListView)findViewById(R.id.listViewItems);
        createdonline = (ImageView)findViewById(R.id.createdonline);

        // Each string extra is null when the sender omitted it, and string concatenation below
        // then shows the text "null".
        String TotalAmountTxt = getIntent().getStringExtra("totalamount");
        String TotalQuantitytxt = getIntent().getStringExtra("totalquantity");
        String Invoicetxt = getIntent().getStringExtra("invoice");
        String CustomerName = getIntent().getStringExtra("Customer");
        String Sale_Date = getIntent().getStringExtra("Date");
        // Defaulting to 1 means the online badge is shown whenever the sender did not pass this
        // extra.
        int createdonlineValue = getIntent().getIntExtra("createdonline",1);
        // With no extra the id is 0, and the item query runs with that id.
        int Sales_Id = getIntent().getIntExtra("salesid",0);
        String Sale_attendee = getIntent().getStringExtra("soldby");
        saleItemDataSource = new SaleItemDataSource(this);
        // Looks up only the rows tied to this sale's local id.
        listofsalesitems = saleItemDataSource.getSaleItemsById(Sales_Id);
        saleItemDataSource.getAllSaleItem();
        SalesInfoAdapter salesInfoAdapter = new SalesInfoAdapter(this,R.layout.cell_salesinfo,listofsalesitems);
        listviewofsales.setAdapter(salesInfoAdapter);
        // INVISIBLE hides the badge but keeps its space in the layout, so the other views do not
        // shift.
        if (createdonlineValue == 0){
            createdonline.setVisibility(View.INVISIBLE);
        } else {
            createdonline.setVisibility(View.VISIBLE);
        }
        TotalAmount.setText("₦"+TotalAmountTxt+"0");
        TotalQuantity.setText(TotalQuantitytxt +" Items");
        Invoice.setText("Invoice Number: "+Invoicetxt);
        datetext.setText("Purchased at: "+Sale_Date);
        txtSoldby.setText("Attendant : "+Sale_attendee);
        Customer_Name.setText(CustomerName);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        // The up arrow closes this screen and plays the reverse slide animation instead of the
        // default one.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
            result = super.onOptionsItemSelected(item);
        } else {
            switch (item.getItemId()) {
            case R.id.receipt:
                // Reads the values again from this screen's own intent, so the receipt gets
                // exactly what this screen received.
                Intent intent = new Intent(this,SalesReciept.class);
                String TotalAmountTxt = getIntent().getStringExtra("totalamount");
                String TotalQuantitytxt = getIntent().getStringExtra("totalquantity");
                String Invoicetxt = getIntent().getStringExtra("invoice");
                String CustomerName = getIntent().getStringExtra("Customer");
                String Sale_Date = getIntent().getStringExtra("Date");
                int createdonlineValue = getIntent().getIntExtra("createdonline",1);
                int Sales_Id = getIntent().getIntExtra("salesid",0);
                String Sale_attendee = getIntent().getStringExtra("soldby");
                intent.putExtra("salesid",Sales_Id);
                intent.putExtra("totalamount",TotalAmountTxt);
                intent.putExtra("totalquantity",TotalQuantitytxt);
                intent.putExtra("invoice",Invoicetxt);
                intent.putExtra("Date",Sale_Date);
                intent.putExtra("soldby",Sale_attendee);
                intent.putExtra("createdonline",createdonlineValue);
                // A missing customer name becomes an empty string, so SalesReciept always receives
                // a non-null "Customer" extra.
                if (CustomerName!=null){
                    intent.putExtra("Customer",CustomerName);
                } else {
                    intent.putExtra("Customer","");
                }

                startActivity(intent);
                // Plays the forward transition, which mirrors the back animation used when this
                // screen closes.
                overridePendingTransition(R.anim.anim_one,R.anim.anim_two);
                result = true;

                default:
                    result = true;
            }
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflates the menu that holds the receipt action handled above.
        getMenuInflater().inflate(R.menu.recipt, menu);
        return true;
    }
}
