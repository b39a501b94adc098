/*
 * Shows the app's main menu, where each tile or floating button opens another screen, and one
 * button opens a dialog that pushes a sale to the server with customer details and any number of
 * product lines. On every resume it fetches the store's wallet amount into shared preferences,
 * which the push dialog later shows as the balance. On resume it also hides four admin tiles when
 * the stored account type is "2". When the push dialog opens it fills the shared EditText fields
 * and resets numberOfLines. validate then checks those fields, getItems turns them into a JSON
 * body, and attemptPush posts that body while showProgress locks the push button until a reply or
 * error arrives.
 */
package com.fenrevo.druginventory.Fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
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
import com.fenrevo.druginventory.CustomerModule.CustomerActivity;
import com.fenrevo.druginventory.Inventory.InventoryList;
import com.fenrevo.druginventory.Inventory.ReorderList;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Location.ManageLocation;
import com.fenrevo.druginventory.Product.ViewProducts;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Reporting.SalesReport;
import com.fenrevo.druginventory.Sale.QuickSale;
import com.fenrevo.druginventory.Sale.SalesLog;
import com.fenrevo.druginventory.User.UserList;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu_frag extends Fragment implements View.OnClickListener {
    /**
     * Menu tiles that onCreateView wires to onClick. onResume hides txtLocation, txtUser,
     * txtReport and txtInventoryReorder for account type "2" and shows them for any other value.
     */
    LinearLayout txtInventory, txtInventoryReorder, txtProducts, txtQuickSale, txtCustomer, txtLocation, txtUser, txtReport;
    FloatingActionButton txtQuickSaleFab, txtPushSaleFab;
    /**
     * The push dialog most recently shown. Its two cancel buttons and the successful push response
     * dismiss it through this field.
     */
    AlertDialog dialog;
    /**
     * hinter, loginBtn, pgrGen and the customer and product fields are rebound each time a push
     * dialog is built, so validate, showProgress and getItems act on the most recently opened
     * dialog.
     */
    TextView hinter;
    Button loginBtn;
    EditText c_name, c_num, c_prod;
    /**
     * Created in onCreateView. It is the source of StoreId, UserId, AccountType, MyBalance and
     * RxAgree for the whole fragment.
     */
    SharedPreferences prefs;
    EditText cus_add, cus_qty;
    SharedPreferences.Editor editor;
    ProgressBar pgrGen;
    /**
     * Number of product rows in the open push dialog, counting the fixed first row. It is reset to
     * 1 on each open and raised by the add-line icon.
     */
    int numberOfLines = 1;
    // One request queue for the balance and push requests while the view lives.
    RequestQueue queue;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.menu_frag_layout, container, false);
        // The queue is made here and stopped in onDestroyView, so each new view of the fragment
        // gets its own queue.
        queue = Volley.newRequestQueue(getContext());
        prefs = getContext().getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        editor = prefs.edit();
        txtProducts = (LinearLayout) v.findViewById(R.id.txtProducts);
        txtInventory = (LinearLayout) v.findViewById(R.id.txtInventory);
        txtInventoryReorder = (LinearLayout) v.findViewById(R.id.txtInventoryReorder);
        txtQuickSale = (LinearLayout) v.findViewById(R.id.txtQuickSale);
        txtQuickSaleFab = (FloatingActionButton) v.findViewById(R.id.txtQuickSaleFab);

        txtPushSaleFab = (FloatingActionButton) v.findViewById(R.id.txtPushSaleFab);
        txtPushSaleFab.setOnClickListener(this);

        txtCustomer = (LinearLayout) v.findViewById(R.id.txtCustomer);
        txtLocation = (LinearLayout) v.findViewById(R.id.txtLocation);
        txtUser = (LinearLayout) v.findViewById(R.id.txtUser);
        txtReport = (LinearLayout) v.findViewById(R.id.txtReport);

        // Every listener is this fragment, so clicks are routed by view id in onClick.
        txtInventory.setOnClickListener(this);
        txtProducts.setOnClickListener(this);
        txtInventoryReorder.setOnClickListener(this);
        txtQuickSale.setOnClickListener(this);
        txtCustomer.setOnClickListener(this);
        txtLocation.setOnClickListener(this);
        txtUser.setOnClickListener(this);
        txtReport.setOnClickListener(this);
        txtQuickSaleFab.setOnClickListener(this);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Halts the queue's dispatchers so no further queued balance or push requests are sent
        // once the view is gone.
        queue.stop();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        // BalancePush runs first. If StoreId or AccountType is missing from preferences, the
        // exception is caught here and tile visibility is left as it was.
        try {
            BalancePush();
            // Both branches set all four tiles explicitly, because the same view is resumed
            // repeatedly and the account type may change between resumes.
            if (prefs.getString("AccountType", null).equals("2")) {
                txtLocation.setVisibility(View.GONE);
                txtUser.setVisibility(View.GONE);
                txtReport.setVisibility(View.GONE);
                txtInventoryReorder.setVisibility(View.GONE);
            } else {
                txtLocation.setVisibility(View.VISIBLE);
                txtUser.setVisibility(View.VISIBLE);
                txtReport.setVisibility(View.VISIBLE);
                txtInventoryReorder.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.txtCustomer:
                Utilities.StartActivity(getActivity(), CustomerActivity.class);
                break;
            case R.id.txtInventory:
                Utilities.StartActivity(getActivity(), InventoryList.class);
                break;
            case R.id.txtInventoryReorder:
                Utilities.StartActivity(getActivity(), ReorderList.class);
                break;
            case R.id.txtLocation:
                Utilities.StartActivity(getActivity(), ManageLocation.class);
                break;
            case R.id.txtProducts:
                Utilities.StartActivity(getActivity(), ViewProducts.class);
                break;
            case R.id.txtPushSaleFab:
                // A freshly inflated dialog holds only the fixed first product row, so the counter
                // restarts at 1 to match the ids getItems will look up.
                numberOfLines = 1;

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.MyDialogTheme);
                builder.setTitle("Welcome to Virtual Rx");
                final View dialogView = getLayoutInflater().inflate(R.layout.layout_push_sale, null);
                builder.setView(dialogView);
                final ScrollView mainLay = (ScrollView) dialogView.findViewById(R.id.mainLay);
                final LinearLayout agreeLay = (LinearLayout) dialogView.findViewById(R.id.agreeLay);
                TextView txtMyBalance = (TextView) dialogView.findViewById(R.id.myBalance);
                // MyBalance is written by BalancePush's response. Until a fetch has succeeded, the
                // default "0" is shown.
                String mybalance = prefs.getString("MyBalance", "0");
                txtMyBalance.setText("Rx Balance: N" + mybalance);

                Button loginBtnAgree = (Button) dialogView.findViewById(R.id.loginBtnAgree);
                // Until the user has agreed once, the dialog opens on the agreement panel with the
                // form hidden. After that the stored flag makes later dialogs open straight on the
                // form.
                if (!prefs.getBoolean("RxAgree", false)) {
                    agreeLay.setVisibility(View.VISIBLE);
                    mainLay.setVisibility(View.GONE);
                    Log.d("ver", "fff");
                } else {
                    agreeLay.setVisibility(View.GONE);
                    mainLay.setVisibility(View.VISIBLE);
                }
                loginBtnAgree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        agreeLay.setVisibility(View.GONE);
                        mainLay.setVisibility(View.VISIBLE);
                        Log.d("ver", "fff");
                        // commit writes synchronously, so the flag is saved before any later
                        // dialog reads it.
                        editor.putBoolean("RxAgree", true);
                        editor.commit();
                    }
                });
                TextView btnCancelAgree = (TextView) dialogView.findViewById(R.id.btnCancelAgree);
                btnCancelAgree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                pgrGen = (ProgressBar) dialogView.findViewById(R.id.pgrGen);
                c_name = (EditText) dialogView.findViewById(R.id.cus_name);
                c_num = (EditText) dialogView.findViewById(R.id.cus_num);
                c_prod = (EditText) dialogView.findViewById(R.id.cus_prod);
                cus_add = (EditText) dialogView.findViewById(R.id.cus_add);
                cus_qty = (EditText) dialogView.findViewById(R.id.cus_qty);
                ImageView new_line = (ImageView) dialogView.findViewById(R.id.new_line);
                new_line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Incremented first so the new row's number matches its hint and ids. For
                        // example, the first tap makes it 2, giving the hint "2. Product i.e
                        // Vitamin C" and ids 12 and 102.
                        numberOfLines++;
                        LinearLayout ll = (LinearLayout) dialogView.findViewById(R.id.prod1);
                        // Each added row is a horizontal pair of a product field and a 70dp
                        // numeric quantity field, appended to the prod1 container.
                        LinearLayout ln = new LinearLayout(getContext());

                        EditText etp = new EditText(getContext());
                        EditText etq = new EditText(getContext());
                        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        // Weight 1 lets the product field share the row with the fixed-width
                        // quantity field instead of pushing it off screen.
                        pp.weight = 1;
                        LinearLayout.LayoutParams pq = new LinearLayout.LayoutParams(
                                toPx(70),
                                ViewGroup.LayoutParams.WRAP_CONTENT
                        );
                        pq.setMargins(0, toPx(10), 0, 0);
                        pp.setMargins(0, toPx(10), 5, 0);
                        etp.setLayoutParams(pp);
                        etq.setLayoutParams(pq);
                        etp.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_edge_trans));
                        etq.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.round_edge_trans));
                        etp.setHint(numberOfLines + ". Product i.e Vitamin C");
                        etp.setHintTextColor(Color.parseColor("#ffc9c7c4"));
                        etp.setPadding(toPx(15), toPx(15), toPx(15), toPx(15));
                        etp.setTextSize(12);

                        etq.setHint("Qty");
                        etq.setInputType(InputType.TYPE_CLASS_NUMBER);
                        etq.setHintTextColor(Color.parseColor("#ffc9c7c4"));
                        etq.setPadding(toPx(15), toPx(15), toPx(15), toPx(15));
                        etq.setTextSize(12);

                        // ids let getItems find the added fields again
                        etp.setId(numberOfLines + 10);
                        etq.setId(numberOfLines + 100);

                        ln.addView(etp);
                        ln.addView(etq);
                        ln.requestFocus();

                        ll.addView(ln);
                    }
                });
                hinter = (TextView) dialogView.findViewById(R.id.hinter);
                loginBtn = (Button) dialogView.findViewById(R.id.loginBtn);
                TextView btnCancel = (TextView) dialogView.findViewById(R.id.btnCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                loginBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Offline taps only show a toast. validate returns true when some
                            // field is invalid, and only a false result lets the push go ahead.
                            if (Utilities.isDeviceOnline(getContext())) {
                                boolean cancel = validate();
                                if (!cancel) {
                                    // Passes the current row count and the dialog view so getItems
                                    // can find every added row by its id.
                                    attemptPush(numberOfLines, dialogView);
                                }
                            } else {
                                Toast.makeText(getContext(), "Internet Connection is Required", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The dialog is stored in the field before showing so the cancel and success
                // handlers can dismiss it later.
                dialog = builder.create();
                dialog.show();
                break;
            case R.id.txtQuickSale:
                Utilities.StartActivity(getActivity(), SalesLog.class);
                break;
            case R.id.txtQuickSaleFab:
                Utilities.StartActivity(getActivity(), QuickSale.class);
                break;
            case R.id.txtReport:
                Utilities.StartActivity(getActivity(), SalesReport.class);
                break;
            case R.id.txtUser:
                Utilities.StartActivity(getActivity(), UserList.class);
                break;
        }
    }

    /**
     * Converts dp to pixels with the screen density, adding 0.5 before the int cast to round. At
     * density 1.5, 70dp gives 105.5, which becomes 105, and 15dp gives 23.
     */
    public int toPx(int dp) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Locks the push button, builds the body once from the dialog, then POSTs it to PushSaleIn.
     * The dialog closes only when the reply's JSON Status is "Successful"; any other outcome
     * unlocks the button for another try.
     */
    public void attemptPush(int numberOfLines, View view) {
        showProgress(true);
        hinter.setText("Push Un-Available Product Items");
        // The body is built before the request exists, so getBody returns the same string on every
        // retry.
        final String sales_requestBody = getItems(numberOfLines, view);
        String URL_pushSale = Constant.API_URL + "PushSaleIn";
        StringRequest push_sale = new StringRequest(Request.Method.POST, URL_pushSale,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Product Status", "Product response: " + response.toString());
                        // Status stays null when the reply is not JSON or lacks the key, and a
                        // null status falls into the failure branch below.
                        String new_status = null;
                        if (response != null) {
                            try {
                                try {
                                    new_status = new JSONObject(response).getString("Status");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                                // On success the dialog is dismissed without resetting the button,
                                // since the dialog and its button are discarded with it.
                                if (new_status != null && new_status.equals("Successful")) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        dialog.dismiss();
                                        Toast.makeText(getContext(), "Sale has been pushed successfully!",
                                                Toast.LENGTH_LONG).show();
                                    } catch (JSONException ex) {
                                        ex.printStackTrace();
                                    }
                                } else {
                                    hinter.setText("Connection failed!");
                                    Toast.makeText(getContext(), "Connection failed, please try again", Toast.LENGTH_LONG).show();
                                    showProgress(false);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or server errors unlock the push button so the user can retry
                        // from the same filled form.
                        Log.d("Inventory Error", "Inventory error: " + error.getMessage());
                        hinter.setText("Connection Error, please try again");
                        showProgress(false);
                    }
                }
        ) {
            @Override
            public String getBodyContentType() {
                return String.format("application/json; charset=utf-8");
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Both requests in this class send the same JSON content type and the same
                // ClientId and ClientSecret headers.
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                headers.put("ClientId", "YOUR_CLIENT_ID");
                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                return headers;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    // Encodes the body as UTF-8 to match the declared charset. If encoding fails,
                    // the button is unlocked and no body is sent.
                    return sales_requestBody == null ? null : sales_requestBody.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    Log.e("Auth Error", "Auth error: " + uee.getMessage());
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", sales_requestBody, "utf-8");
                    showProgress(false);
                    return null;
                }
            }
        };
        // Each attempt waits 30 seconds, with Volley's default retry count and backoff multiplier
        // between attempts.
        int socketTimeout = 30000;// 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        push_sale.setRetryPolicy(policy);
        queue.add(push_sale);
    }

    /**
     * GETs the wallet for the stored StoreId and saves its Amount into MyBalance, where the push
     * dialog reads it. It is called from every onResume, so the shown balance is whatever the
     * latest reply saved.
     */
    public void BalancePush() {
        // The StoreId value is trimmed before being put into the path. If StoreId is missing, trim
        // throws before any request is queued.
        String URL_location = Constant.API_URL + "wallets/" + prefs.getString("StoreId", null).trim();
        StringRequest push_sale = new StringRequest(Request.Method.GET, URL_location,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Product Status", "Product response: " + response.toString() + " " + prefs.getString("StoreId", null));
                        String new_status = null;
                        if (response != null) {
                            try {
                                try {
                                    new_status = new JSONObject(response).getString("Status");
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }

                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    // Only a reply containing an Amount key changes the saved
                                    // balance; otherwise the previous value stays.
                                    if (jsonObject.has("Amount")) {
                                        String amount = jsonObject.getString("Amount");
                                        editor.putString("MyBalance", amount);
                                        editor.commit();
                                    }
                                } catch (JSONException error) {
                                    error.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    // Errors are ignored, so the last saved balance stays in place.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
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
        };
        int socketTimeout = 30000;// 30 seconds
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
        push_sale.setRetryPolicy(policy);
        queue.add(push_sale);
    }


    /**
     * Checks the customer fields and only the fixed first product row, and returns true when any
     * check fails. Every failing field gets an error message, and focus goes to the last failing
     * one in check order. For example, if both name and quantity are empty, quantity gets focus.
     */
    private boolean validate() {
        boolean cancel = false;
        View focusView = null;

        String Name = c_name.getText().toString();
        String Num = c_num.getText().toString();
        String Add = cus_add.getText().toString();
        String edtProductName = c_prod.getText().toString();
        String qty = cus_qty.getText().toString();

        if (TextUtils.isEmpty(Name)) {
            c_name.setError("Customer Name is required");
            focusView = c_name;
            cancel = true;
        }
        if (TextUtils.isEmpty(Num)) {
            c_num.setError("Customer Number is required");
            focusView = c_num;
            cancel = true;
        } else if (Num.length() != 11) {
            c_num.setError("Valid Number is required");
            focusView = c_num;
            cancel = true;
        }
        if (TextUtils.isEmpty(Add)) {
            cus_add.setError("Customer Address is required");
            focusView = cus_add;
            cancel = true;
        }

        if (TextUtils.isEmpty(edtProductName)) {
            c_prod.setError("Product Name is required");
            focusView = c_prod;
            cancel = true;
        }
        // Only empty text or the exact string "0" is rejected as a quantity.
        if (TextUtils.isEmpty(qty) || qty.equals("0")) {
            cus_qty.setError("Quantity is required");
            focusView = cus_qty;
            cancel = true;
        }
        if (cancel) {
            focusView.requestFocus();
        }
        return cancel;
    }

    /**
     * While a push runs, hides the button text, shows the spinner and makes the button unclickable
     * so a second tap cannot queue another push. It does nothing before any dialog has set
     * loginBtn.
     */
    private void showProgress(final boolean show) {
        if (show) {
            if (loginBtn != null) {
                loginBtn.setText("");
                pgrGen.setVisibility(View.VISIBLE);
                loginBtn.setClickable(false);
            }
        } else {
            if (loginBtn != null) {
                loginBtn.setText("PUSH");
                loginBtn.setClickable(true);
                pgrGen.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds {"PushSaleIn": {customer and store fields}, "PushProductIn": [{"ProductName",
     * "Quantity"} for each row]}, with the fixed first row always first in the array.
     */
    public String getItems(int numberOfLines, View view) {
        JSONObject pushRequest = new JSONObject();
        JSONObject PushSaleIn = new JSONObject();
        JSONArray PushProductIn = new JSONArray();

        String storeId = prefs.getString("StoreId", null);
        String UserId = prefs.getString("UserId", null);
        try {
            // StoreId is sent as an integer parsed from the stored string, while UserId and every
            // quantity are sent as strings.
            PushSaleIn.put("StoreId", Integer.valueOf(storeId));
            PushSaleIn.put("CustomerName", c_name.getText().toString());
            PushSaleIn.put("CustomerPhone", c_num.getText().toString());
            PushSaleIn.put("CustomerAddress", cus_add.getText().toString());
            PushSaleIn.put("UserId", UserId);
            pushRequest.put("PushSaleIn", PushSaleIn);

            JSONObject firstProduct = new JSONObject();
            firstProduct.put("ProductName", c_prod.getText().toString());
            firstProduct.put("Quantity", cus_qty.getText().toString());
            PushProductIn.put(firstProduct);

            // Rows 2 through numberOfLines were added by the add-line icon with ids i+10 and
            // i+100. For example, with 3 rows the loop reads ids 12/102 and then 13/103.
            if (numberOfLines > 1) {
                for (int i = 2; i < numberOfLines + 1; i++) {
                    Log.d("Datapass", "Datapassing:  " + i);
                    JSONObject product = new JSONObject();
                    EditText productName = (EditText) view.findViewById(i + 10);
                    EditText productQty = (EditText) view.findViewById(i + 100);
                    product.put("ProductName", productName.getText().toString());
                    product.put("Quantity", productQty.getText().toString());
                    PushProductIn.put(product);
                }
            }
            pushRequest.put("PushProductIn", PushProductIn);


            Log.d("Datapass", "Datapassed: " + pushRequest.toString() + " " + numberOfLines);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pushRequest.toString();
    }
}
