/*
 * Shows the result of a completed sale, with the total and invoice number taken from the launching
 * intent, and offers three actions: start a new sale, open a printable receipt, or email the
 * receipt. The sale record is looked up locally by the saleId extra and supplies the receipt
 * details. The sentRecipt and sentReciptID extras decide whether emailing is allowed and which
 * sale id the server receives. Emailing validates the address, builds a JSON body and posts it
 * with Volley. The response handler swaps the email form for the sent note on success or shows an
 * alert otherwise, and showProgress locks the other buttons while the request runs.
 */
package com.fenrevo.druginventory.Sale;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.EmailValidator;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.R;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SaleSuccess extends AppCompatActivity implements View.OnClickListener {

    SaleDataSource saleDataSource;
    Sale selectedSale;
    Button new_order;
    Button print_reciept, send_recipt;
    LinearLayout send_recipt_lay;
    TextView sent_recipt;
    /**
     * Local id of the sale; 0 when the intent has no saleId extra.
     */
    long saleId;
    /**
     * 1 marks a sale that may be emailed; any other value, including the default 0, blocks
     * sending.
     */
    int sentRecipt;
    /**
     * Sale id sent to the server as SalesId; null when the extra is missing.
     */
    String sentReciptID;
    EditText edtEmail;
    SharedPreferences sharedpreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_success);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        sharedpreferences = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        TextView txtTotalAmount = (TextView) findViewById(R.id.txtTotalAmount);
        TextView txtInvoiceId = (TextView) findViewById(R.id.txtInvoiceId);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        saleId = getIntent().getLongExtra("saleId", 0);
        sentRecipt = getIntent().getIntExtra("sentRecipt", 0);
        sentReciptID = getIntent().getStringExtra("sentReciptID");
        Log.d("Sales ID", "Sales Email ID: " + sentRecipt + " " + sentReciptID);
        String total = getIntent().getStringExtra("total");
        String invoiceId = getIntent().getStringExtra("invoiceId");
        // Total and invoice arrive as strings; a missing extra is shown as the text "null" by
        // string concatenation.
        txtTotalAmount.setText("₦" + total);
        txtInvoiceId.setText("Invoice Number: #" + invoiceId);
        saleDataSource = new SaleDataSource(this);
        // Returns no sale when nothing matches locally; the print action checks for this before
        // building its intent.
        selectedSale = saleDataSource.getSaleById(String.valueOf(saleId));
        new_order = (Button) findViewById(R.id.new_order);
        new_order.setOnClickListener(this);
        print_reciept = (Button) findViewById(R.id.print_reciept);
        print_reciept.setOnClickListener(this);

        send_recipt = (Button) findViewById(R.id.send_recipt);
        send_recipt.setOnClickListener(this);
        sent_recipt = (TextView) findViewById(R.id.sent_recipt);
        send_recipt_lay = (LinearLayout) findViewById(R.id.send_recipt_lay);
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        // The "receipt sent" note shows only for an emailable sale, found here, whose customer has
        // both an id and an email. Otherwise the email form shows.
        if (sentRecipt == 1 && selectedSale != null && selectedSale.getCustomerId()!=null && selectedSale.getCustomerEmail()!=null) {
            sent_recipt.setVisibility(View.VISIBLE);
            send_recipt_lay.setVisibility(View.GONE);
        } else {
            sent_recipt.setVisibility(View.GONE);
            send_recipt_lay.setVisibility(View.VISIBLE);
        }

    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the screen with the back animation, and the call still falls through
        // to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
        }
        return super.onOptionsItemSelected(item);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_order:
                // finish is called before QuickSale starts, so this screen does not stay on the
                // back stack.
                finish();
                Utilities.StartActivity(SaleSuccess.this, QuickSale.class);
                break;
            case R.id.print_reciept:
                if (selectedSale != null) {
                    Log.d("Sales ID", "Sales ID: " + selectedSale.saleId + " " + saleId);
                    Intent intent = new Intent(this, SalesReciept.class);
                    intent.putExtra("salesid", selectedSale.saleId);
                    intent.putExtra("totalamount", selectedSale.totalAmount);
                    intent.putExtra("soldby", selectedSale.soldby);
                    // Numeric sale fields are converted with String.valueOf, so the receipt screen
                    // receives them as strings.
                    intent.putExtra("totalquantity", String.valueOf(selectedSale.totalQuantity));
                    intent.putExtra("invoice", String.valueOf(selectedSale.invoiceNo));
                    intent.putExtra("Date", String.valueOf(selectedSale.dateCreated));
                    intent.putExtra("createdonline", Integer.valueOf(selectedSale.created_online));
                    // A missing customer id is replaced by the text "Not Available".
                    if(selectedSale.getCustomerId() != null){
                        intent.putExtra("Customer", selectedSale.getCustomerId());
                    }else{
                        intent.putExtra("Customer", "Not Available");
                    }
                    startActivity(intent);
                    overridePendingTransition(R.anim.anim_one, R.anim.anim_two);
                } else {
                    Toast.makeText(this, "Unable to generate receipt", Toast.LENGTH_SHORT).show();
                }
                break;
                case R.id.send_recipt:
                    if (sentRecipt == 1) {
                         // validateCustomer returns true when the input is invalid, so the request
                         // is sent only when it returns false.
                         if (!validateCustomer()) {
                             SendReciept();
                       }
                    } else {
                        Toast.makeText(this, "Cannot sent reciept for sale created offline", Toast.LENGTH_SHORT).show();
                    }
                    break;
            default:
                break;
        }
    }

    /**
     * Returns true to cancel. Both checks always run. If the field is empty and the validator also
     * rejects it, the second message replaces the first because setError overwrites, and focus
     * moves to the field in either case.
     */
    private boolean validateCustomer() {

        View focusView = null;
        boolean cancel = false;
        // Check that an email address was entered.
        edtEmail.setError(null);
        String email = edtEmail.getText().toString();
        if (TextUtils.isEmpty(email)) {
            edtEmail.setError("Email field is required");
            focusView = edtEmail;
            cancel = true;
        }

        // Check for a valid email address.
        EmailValidator emailValidator = new EmailValidator();
        if (!emailValidator.validateEmail(edtEmail.getText().toString().trim())) {
            edtEmail.setError(" Valid Email is required");
            focusView = edtEmail;
            cancel = true;
        }
        if (cancel) {
            // There was an error; focus the field with the error.
            focusView.requestFocus();
        }

        return cancel;
    }


    /**
     * Greys the email field and disables the print and new-sale buttons while a request runs;
     * false restores white and clickability. The send button is not changed.
     */
    private void showProgress(final boolean show) {
        if (show) {
            edtEmail.setBackgroundColor(Color.parseColor("#ffc9c7c4"));
            print_reciept.setClickable(false);
            new_order.setClickable(false);

        } else {
            edtEmail.setBackgroundColor(Color.WHITE);
            print_reciept.setClickable(true);
            new_order.setClickable(true);

        }
    }


    /**
     * A new request queue is created on each call. The body is built once, before the request,
     * from the email text at that moment.
     */
    public void SendReciept() {
        showProgress(true);
        RequestQueue queue = Volley.newRequestQueue(this);

        final String sales_requestBody = getRecieptDetails();

        String URL_sendReceipt = Constant.API_URL + "SendSalesReceipt";

        StringRequest receiptRequest = new StringRequest(Request.Method.POST, URL_sendReceipt, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // getString throws when a key is missing, and "Value" is read first. If the body
                // is not JSON or lacks either key, new_status stays null and the alert branch runs
                // with a null message.
                String new_status = null;
                if (response != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        jsonObject.getString("Value");
                        new_status = jsonObject.getString("Status");

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    Log.d("Inventory Status", "Inventory response: " + response.toString());
                    // Only the exact text "Successful" counts as success; any other status,
                    // including null, is shown in the alert.
                    if ("Successful".equals(new_status)) {
                        send_recipt_lay.setVisibility(View.GONE);
                        sent_recipt.setVisibility(View.VISIBLE);
                        showProgress(false);
                        Toast.makeText(SaleSuccess.this, "Reciept Sent", Toast.LENGTH_LONG).show();
                    } else {
                        showProgress(false);
                        ShowAlertBox(new_status);
                    }


                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Volley routes both network failures and HTTP error responses here; the form is
                // re-enabled after the alert is shown.
                Log.d("Inventory Error", "Inventory error: " + error.getMessage());

                ShowAlertBox("Network Error, Please try again");
                showProgress(false);
            }
        }) {
            @Override
            public String getBodyContentType() {
                return String.format("application/json; charset=utf-8");
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;

            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return sales_requestBody == null ? null : sales_requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("Auth Error", "Auth error: " + uee.getMessage());
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", sales_requestBody, "utf-8");
                    showProgress(false);
                    return null;
                }

            }
        };


        // Each attempt waits up to 30,000 ms (30 s), with Volley's default retry count and backoff
        // multiplier.
        int socketTimeout = 30000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        receiptRequest.setRetryPolicy(policy);

        queue.add(receiptRequest);
    }

    /**
     * Builds the request body: SalesId from the intent, InvoiceNo from the local sale, StoreName
     * from the saved StoreLocationName preference, a fixed CustomerName, and the typed email under
     * both CustomerEmail and EmailAddress. JSONObject.put with a null value removes the key, so a
     * missing SalesId or store name is left out of the body.
     */
    public String getRecieptDetails() {
        JSONObject receiptDetails = new JSONObject();

        try {

            receiptDetails.put("SalesId", sentReciptID);
            receiptDetails.put("InvoiceNo", selectedSale.invoiceNo);
            String StoreLocationName = sharedpreferences.getString("StoreLocationName", null);
            receiptDetails.put("StoreName", StoreLocationName);
            receiptDetails.put("CustomerName", "Customer");
            receiptDetails.put("CustomerEmail", edtEmail.getText().toString());
            receiptDetails.put("EmailAddress", edtEmail.getText().toString());

        } catch (JSONException e) {
            e.printStackTrace();
        }


        return receiptDetails.toString();
    }

    /**
     * Shows the failure message in a dialog, using the custom theme on API 21 and above. The retry
     * button's listener is empty, so pressing it just closes the dialog.
     */
    public void ShowAlertBox(String status) {
        AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.MyDialogTheme);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle("Action Failed")
                .setMessage(status)
                .setPositiveButton("retry", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })


                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }


}
