/*
 * Runs a point-of-sale screen: items are added to a cart from a product autocomplete or a barcode
 * scan, edited as list rows with quantity and discount, and totalled with a tax percentage kept in
 * default preferences. Checkout opens a preview where a customer can be chosen or created.
 * fulfilOrder then saves the sale and its items inside a SQLite transaction, deducts stock, and
 * sends the sale to Store Connect peers or the API, or keeps it offline, before opening
 * SaleSuccess. The row widgets act as shared state: getSum, getExistingItem, the fulfil button and
 * fulfilOrder all read values back from the list's child views by fixed child positions, so the
 * row layout and these readers must change together. A Bluetooth printer socket is opened on a
 * background thread by run, reported through mHandler, reused by printReciept, and closed when the
 * screen is left.
 */
package com.fenrevo.druginventory.Sale;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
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
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerBuilder;
import com.fenrevo.druginventory.Adapter.PreviewAdapter;
import com.fenrevo.druginventory.BackgroundTasks.ReorderNotifierJob;
import com.fenrevo.druginventory.BluetoothPrinter.DeviceListActivity;
import com.fenrevo.druginventory.BluetoothPrinter.UnicodeFormatter;
import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.DataSource.CustomerDataSource;
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.DataSource.MySqLiteHelper;
import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.EmailValidator;
import com.fenrevo.druginventory.Library.ExpandableHeightListView;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Customer;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.Model.ItemOut;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Store_Connect.WroupClient;
import com.fenrevo.druginventory.Store_Connect.WroupService;
import com.fenrevo.druginventory.Store_Connect.common.messages.MessageWrapper;
import com.google.android.gms.vision.barcode.Barcode;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickSale extends AppCompatActivity implements View.OnClickListener, Runnable
{
    /**
     * Bundle key under which onSaveInstanceState stores barcodeResult and onCreate reads it back
     * to rebuild a cart item.
     */
    public static final String BARCODE_KEY = "BARCODE";
    /**
     * Key in the default SharedPreferences for the tax percentage, stored as text. getSum,
     * fulfilOrder and onCreate each parse it with Double.parseDouble, so only numeric text may be
     * written under it (showTaxDialog checks this).
     */
    public static final String TAX_PERCENTAGE_KEY = "tax_percentage";
    /**
     * Request codes matched in onActivityResult. REQUEST_ENABLE_BT is also the code that
     * onRequestPermissionsResult reacts to by starting a barcode scan.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    protected static final String TAG = "BluetoothPrinterTAG";
    /**
     * Source of itemoutId for new cart items. onCreate sets it to -1 and each new item takes
     * itemCount++ (post-increment), so the first item gets -1, the next 0, then 1.
     */
    int itemCount;
    /**
     * Sum of the row quantities, recomputed by getSum; it goes into the saved Sale, the receipt
     * footer and the Store Connect payload.
     */
    int totalQuantity;
    /**
     * Receipt header (store, phone, address, invoice, date, customer) built by fulfilOrder and
     * read later by the printReciept thread.
     */
    String Billinfo;
    /**
     * Grand total as text (subtotal plus tax), set only by getSum. The checkout button shows it,
     * and fulfilOrder parses it into SalesTotal and the receipt footer.
     */
    String Total_amount;
    /**
     * These four are zeroed in onCreate; of them only total is read, by the tax display in
     * onCreate, where it is still 0.
     */
    float subTotal;
    float discount;
    float tax;
    float total;
    AutoCompleteTextView edtProduct;
    /**
     * Backing list of saleAdapter. Each add rebuilds it from getExistingItem, and a row delete
     * removes from it by position.
     */
    List<ItemOut> itemOuts;
    ItemOutAdapter saleAdapter;
    Spinner spnCustomerSpinner;
    Button btnFulfil, btnClear;
    FrameLayout form_layout;
    ExpandableHeightListView listQuickSale;
    ProgressBar pgrGen;
    TextView txtTotal, txtSubTotal, txtTax;
    LinearLayout lnTotal, lnSnackBar;
    RelativeLayout taxedit;
    SharedPreferences.Editor editor;
    SharedPreferences sharedpreferences, prefs_store_connect;
    SharedPreferences prefs;
    String printerPrefsName = "PrinterAddress";
    /**
     * Receipt body (one name line plus a quantity/price/total line per item) and footer (totals),
     * both reset at the start of each fulfilOrder.
     */
    String Billitems = "";
    String Billings = "";
    private Barcode barcodeResult;
    List<Customer> customerList;
    /**
     * Per-sale JSON filled by fulfilOrder; getSales and getSales_Local wrap them into a payload,
     * so those two must run only after fulfilOrder has built them.
     */
    JSONArray salesItems;
    JSONObject salesObj;
    AlertDialog previewDialog;
    SharedPreferences preferences;
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when run opens the printer socket.
     */
    private UUID applicationUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private ProgressDialog mBluetoothConnectProgressDialog;
    /**
     * Printer connection opened by run on a worker thread, written by printReciept on another
     * thread, and closed in onDestroy and onBackPressed.
     */
    private BluetoothSocket mBluetoothSocket;
    BluetoothAdapter mBluetoothAdapter;
    BluetoothDevice mBluetoothDevice;
    ActivityLogDataSource  activityLogDataSource;
    SaleItem saleItem;
    /**
     * Set by the customer spinner's listener. The placeholder at position 0 is itself a Customer
     * with id 0, so selecting it still gives a non-null value, and fulfilOrder then stores the
     * placeholder's name.
     */
    Customer selectedCustomer;
    /**
     * The preview dialog's inflated view; validateCustomer looks its fields up again through it.
     */
    View dialogView;
    EditText edtName, edtEmail, edtPhone;
    private WroupService wroupService;
    private WroupClient wroupClient;

    SaleItemDataSource saleItemDataSource;


    ImageView imgBarcode;
    /**
     * Address picked in DeviceListActivity. mHandler saves it as Device_Address only when it is
     * set, so a reconnect to the saved address from onCreate leaves the stored address as it is.
     */
    String mDeviceAddress;


    /**
     * Resets totals, then either offers to connect a printer or reconnects to the saved one. It
     * wires the widgets and the product autocomplete, and rebuilds a barcode item from saved
     * state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        total = 0;
        tax = 0;
        activityLogDataSource = new ActivityLogDataSource(this);
        discount = 0;
        subTotal = 0;
        itemCount = -1;
        setContentView(R.layout.activity_quick_sale);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The PrinterAddress preferences hold Device_Address (last connected printer) and
        // Show_Prompt (the connect dialog's don't-show-again choice); editor writes both.
        preferences = getSharedPreferences(printerPrefsName, MODE_PRIVATE);
        editor = preferences.edit();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        String savedAddress = preferences.getString("Device_Address", null);
        // Any one of these means no automatic reconnect: there is no Bluetooth adapter, it is
        // switched off, or no printer has been saved yet.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || savedAddress == null)
        {
            Toast.makeText(this, "Unable to connect to printer", Toast.LENGTH_SHORT).show();

            // The prompt appears only while Show_Prompt is false. mHandler sets it back to false
            // after a successful connection.
            if(!preferences.getBoolean("Show_Prompt", false))
            {
                android.support.v7.app.AlertDialog.Builder builder;
                // From Lollipop on, the dialog uses the app's dialog theme; older versions get the
                // default look.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                {
                    builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.MyDialogTheme);
                }
                else
                {
                    builder = new android.support.v7.app.AlertDialog.Builder(this);
                }
                LayoutInflater adbInflater = LayoutInflater.from(this);
                View eulaLayout = adbInflater.inflate(R.layout.checkboxlayout, null);

                final CheckBox dontShowAgain = (CheckBox) eulaLayout.findViewById(R.id.skip);
                builder.setView(eulaLayout);
                builder.setTitle("Connect Printer").setMessage("Connect your bluetooth printer to enable reciept printing")

                        .setPositiveButton("Proceed", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Same steps as the printer menu item: ask to enable Bluetooth
                                // first, and otherwise go straight to picking a paired device.
                                if (mBluetoothAdapter == null)
                                {
                                    Toast.makeText(QuickSale.this, "Cannot scan paired devices, please restart your bluetooth connection", Toast.LENGTH_SHORT).show();
                                }
                                else
                                {
                                    if (!mBluetoothAdapter.isEnabled())
                                    {
                                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                        startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                                    }
                                    else
                                    {
                                        ListPairedDevices();
                                        Intent connectIntent = new Intent(QuickSale.this, DeviceListActivity.class);
                                        startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                                    }
                                }
                                // The checkbox choice is saved whichever button is pressed, so
                                // Cancel with the box ticked also hides the prompt on later
                                // launches.
                                editor.putBoolean("Show_Prompt", dontShowAgain.isChecked());
                                editor.commit();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                editor.putBoolean("Show_Prompt", dontShowAgain.isChecked());
                                editor.commit();
                            }
                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
            }

        }
        else
        {
            // Reconnect to the last used printer
            mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(savedAddress);
            // Indeterminate and not cancelable, so the user waits until run finishes. mHandler
            // dismisses it on success and run's error path dismisses it on failure.
            mBluetoothConnectProgressDialog = ProgressDialog.show(this, "Connecting...", mBluetoothDevice.getName() + " : " + mBluetoothDevice.getAddress(),
                    true, false);
            // The socket connect blocks, so run executes on its own thread and must not touch
            // views directly.
            new Thread(this).start();
        }
        imgBarcode = (ImageView) findViewById(R.id.imgBarcode);
        form_layout = (FrameLayout) findViewById(R.id.form_layout);
        sharedpreferences = getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        prefs_store_connect = getSharedPreferences(Constant.PREFERENCE_CONNECT, Context.MODE_PRIVATE);
        pgrGen = (ProgressBar) findViewById(R.id.pgrGen);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        listQuickSale = (ExpandableHeightListView) findViewById(R.id.listQuickSale);
        txtTotal = (TextView) findViewById(R.id.txtTotal);
        txtTax = (TextView) findViewById(R.id.txtTax);
        txtSubTotal = (TextView) findViewById(R.id.txtSubTotal);
        taxedit = (RelativeLayout) findViewById(R.id.taxedit);
        taxedit.setOnClickListener(this);
        edtProduct = (AutoCompleteTextView) findViewById(R.id.edtProduct);
        // Product list for the autocomplete; picking an entry hands its Product object to the item
        // listener below.
        List<Product> products = Utilities.getProduct(this);
        ArrayAdapter<Product> adapter = new ArrayAdapter<Product>(this,
                android.R.layout.simple_dropdown_item_1line, products);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // This local tax shadows the float field of the same name.
        String tax = prefs.getString(TAX_PERCENTAGE_KEY, null);
        Log.d("txax", "tax: " + tax);
        if (tax != null)
        {
            // total is still 0 here, so any stored percentage shows ₦0.00 until getSum fills the
            // real figure.
            double taxAmount = (Double.parseDouble(tax) / 100) * total;
            txtTax.setText("₦" + String.format("%.2f", taxAmount));
        }
        lnSnackBar = (LinearLayout) findViewById(R.id.lnSnackBar);
        lnTotal = (LinearLayout) findViewById(R.id.lnTotal);
        btnClear = (Button) findViewById(R.id.btnClear);
        btnFulfil = (Button) findViewById(R.id.btnFulfil);
        listQuickSale.setExpanded(true);
        imgBarcode.setOnClickListener(this);
        txtTax.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        btnFulfil.setOnClickListener(this);
        edtProduct.setAdapter(adapter);
        // Turns a picked product into a cart row, or explains why it cannot be added.
        edtProduct.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Product selected = (Product) parent.getItemAtPosition(position);
                String productId = String.valueOf(selected.productId);
                // The cart needs an inventory record for the product id; without one the product
                // cannot be sold and the field is cleared.
                Inventory inventory = Utilities.getInventoryByProductID(QuickSale.this, productId);
                if (inventory == null)
                {
                    Toast.makeText(QuickSale.this, "Sorry, " + productId + " has not been added to you inventory. Kindly add to your inventory to proceed", Toast.LENGTH_SHORT).show();
                    edtProduct.setText("");
                }
                else
                {
                    ItemOut item = new ItemOut();
                    // The selling price is parsed below, so an empty price stops the add before
                    // any parse.
                    if (TextUtils.isEmpty(inventory.getSellingPrice()))
                    {
                        Toast.makeText(QuickSale.this, "Unable to get product data", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // getExistingItem returns the whole cart (the new item plus every current
                        // row), so the list is emptied first to avoid keeping the old copies
                        // beside the rebuilt ones.
                        itemOuts.clear();
                        item.sellingPrice = inventory.sellingPrice;
                        item.packetType = Utilities.getPacketType(inventory.packetType);
                        item.name = inventory.name;
                        item.quantityLeft = inventory.quantity;
                        // Post-increment: the item takes the current counter and the counter moves
                        // on.
                        item.itemoutId = itemCount++;
                        item.quantity = "1";
                        item.setInventoryId(inventory.ServerId);
                        // With quantity 1 the row total equals the selling price, e.g. price 250
                        // gives total 250.0.
                        double itemTotal = Integer.parseInt(item.quantity) * Double.parseDouble(item.sellingPrice);
                        item.total = String.valueOf(itemTotal);

                        // getExistingItem merges by inventory id. With rows A and B, picking A
                        // again gives [A with quantity+1, B]; picking a new C gives [C, A, B],
                        // with the new item first.
                        itemOuts.addAll(getExistingItem(item));

                        // A fresh adapter replaces the old one so the list is redrawn from the
                        // rebuilt itemOuts.
                        saleAdapter = new ItemOutAdapter(QuickSale.this, R.layout.cell_itemout_listview, itemOuts);
                        listQuickSale.setAdapter(saleAdapter);
                        // The totals are summed from the rows once the new adapter has laid them out.
                        listQuickSale.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                getSum();
                            }
                        });
                        // Hides the keyboard after a pick so the cart rows are visible.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(edtProduct.getWindowToken(), 0);
                        edtProduct.setText("");
                    }
                }
            }
        });
        // Created after the listener is registered; the listener only reads it on a later user
        // pick, by which time it exists.
        itemOuts = new ArrayList<>();
        // A saved barcode is turned back into a cart item the same way a scan would, but found by
        // the barcode's raw value.
        if (savedInstanceState != null)
        {
            Barcode restoredBarcode = savedInstanceState.getParcelable(BARCODE_KEY);
            if (restoredBarcode != null)
            {
                Inventory inventory = Utilities.getInventory(this, restoredBarcode.rawValue);
                ItemOut item = new ItemOut();
                if (inventory == null || TextUtils.isEmpty(inventory.getSellingPrice()))
                {
                    Toast.makeText(this, "Unable to get product", Toast.LENGTH_LONG).show();
                }
                else
                {
                    item.sellingPrice = inventory.sellingPrice;
                    // Here packetType is the inventory value as text, whereas the pick and scan
                    // paths pass it through Utilities.getPacketType.
                    item.packetType = String.valueOf(inventory.packetType);
                    item.name = inventory.name;
                    item.quantityLeft = inventory.quantity;
                    item.itemoutId = itemCount++;
                    item.quantity = "1";
                    item.setInventoryId(inventory.ServerId);
                    // Quantity 1 times the price parsed as a long, e.g. price 300 gives total
                    // "300".
                    item.total = Long.valueOf(Integer.parseInt(item.quantity) * Long.parseLong(item.sellingPrice)).toString();

                    //check if duplicate barcode exist before adding.
                    itemOuts.addAll(getExistingItem(item));
                }
            }
        }
    }

    /**
     * Shows the checkout preview with the given rows, a customer spinner, an add-customer form and
     * a checkout button. The caller builds the rows from the list's widgets, so they reflect
     * unsaved edits.
     */
    public void showPreview(List<ItemOut> items)
    {
        // Totals are recomputed after the current layout pass. The checkout button text below
        // reads Total_amount now, so it shows the value from the previous getSum run.
        listQuickSale.post(new Runnable()
        {
            @Override
            public void run()
            {
                getSum();
            }
        });
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogView = getLayoutInflater().inflate(R.layout.sales_preview, null);
        dialogBuilder.setView(dialogView);
        edtName = (EditText) dialogView.findViewById(R.id.edtName);
        edtEmail = (EditText) dialogView.findViewById(R.id.edtEmail);
        edtPhone = (EditText) dialogView.findViewById(R.id.edtPhone);
        Button btnSave = (Button) dialogView.findViewById(R.id.btnSave);
        ListView listItems = (ListView) dialogView.findViewById(R.id.listViewItems);
        // The preview rows come from the caller, not from itemOuts.
        PreviewAdapter previewAdapter = new PreviewAdapter(this, R.layout.sales_preview_item, items);
        listItems.setAdapter(previewAdapter);
        spnCustomerSpinner = (Spinner) dialogView.findViewById(R.id.spnCustomer);
        loadCustomer(spnCustomerSpinner);
        final ImageButton btnnew_customer = (ImageButton) dialogView.findViewById(R.id.btnnew_customer);
        final LinearLayout new_customer = (LinearLayout) dialogView.findViewById(R.id.new_customer);
        // The new-customer form is a toggle: each tap flips it between shown and hidden.
        btnnew_customer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (new_customer.getVisibility() == View.GONE)
                {
                    new_customer.setVisibility(View.VISIBLE);
                }
                else
                {
                    new_customer.setVisibility(View.GONE);
                }
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // validateCustomer returns true when there is an error, so the customer is saved
                // only when the form passes.
                if (!validateCustomer())
                {
                    CustomerDataSource customerDataSource = new CustomerDataSource(QuickSale.this);
                    // The customer is stored locally with name, email and phone; the fourth field
                    // is left null.
                    customerDataSource.createCustomer(edtName.getText().toString(), edtEmail.getText().toString(), edtPhone.getText().toString(), null);
                    Toast.makeText(QuickSale.this, "Customer Added", Toast.LENGTH_LONG).show();
                    //Refresh Customers List.
                    loadCustomer(spnCustomerSpinner);
                    new_customer.setVisibility(View.GONE);
                    // Selects the last entry of the reloaded list.
                    spnCustomerSpinner.setSelection(customerList.size() - 1);
                }
            }
        });
        Button btn = (Button) dialogView.findViewById(R.id.btnCheckout);
        btn.setText("Checkout: ₦" + Total_amount);
        btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The preview is closed before checkout. The sale, its items and the stock
                // deductions are kept only when fulfilOrder marks the transaction successful; a
                // refused row or an exception part way rolls them all back, and the user stays on
                // this screen.
                previewDialog.dismiss();
                // The singleton helper's writable database. endTransaction below commits only if
                // fulfilOrder called setTransactionSuccessful, and otherwise rolls back every
                // write made on it since beginTransaction.
                SQLiteDatabase database = MySqLiteHelper.getInstance(QuickSale.this).getWritableDatabase();
                database.beginTransaction();
                try
                {
                    // fulfilOrder may queue a network request. Its callbacks run after this
                    // handler returns and after endTransaction, so their writes are not part of
                    // this transaction.
                    fulfilOrder();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    Toast.makeText(QuickSale.this, "Unable to submit item", Toast.LENGTH_LONG).show();
                }
                database.endTransaction();
            }
        });
        // previewDialog is assigned after the checkout listener is created; the listener reads the
        // field only when clicked, by which time it is set.
        previewDialog = dialogBuilder.create();
        previewDialog.show();
    }

    /**
     * Checks the add-customer form and returns true when it must not be saved. Name and phone are
     * required; email is optional but must pass EmailValidator when given. Each failed field gets
     * an error text, and the last failing field in form order takes focus.
     */
    private boolean validateCustomer()
    {
        boolean cancel = false;
        View focusView = null;
        // The fields are looked up again from the current dialogView, so the check always uses the
        // open preview's form.
        edtName = (EditText) dialogView.findViewById(R.id.edtName);
        edtEmail = (EditText) dialogView.findViewById(R.id.edtEmail);
        edtPhone = (EditText) dialogView.findViewById(R.id.edtPhone);
        String name = edtName.getText().toString();
        if (TextUtils.isEmpty(name))
        {
            edtName.setError("Name field is required");
            focusView = edtName;
            cancel = true;
        }
        edtEmail.setError(null);
        String email = edtEmail.getText().toString();
        // An empty email passes; only a non-empty one is checked, after trimming.
        if (!TextUtils.isEmpty(email) && !new EmailValidator().validateEmail(edtEmail.getText().toString().trim()))
        {
            edtEmail.setError(" Valid Email is required");
            focusView = edtEmail;
            cancel = true;
        }
        edtPhone.setError(null);
        String phone = edtPhone.getText().toString();
        if (TextUtils.isEmpty(phone))
        {
            edtPhone.setError("Phone field is required");
            focusView = edtPhone;
            cancel = true;
        }
        // focusView is set whenever cancel is true, since every branch that sets cancel also sets
        // it.
        if (cancel)
        {
            // There was an error; focus the last form field with an error.
            focusView.requestFocus();
        }
        return cancel;
    }

    /**
     * Starts the back-camera scanner. The barcode button stays unclickable until a result arrives,
     * so a second tap cannot start a second scan. A result is turned into a cart row the same way
     * as an autocomplete pick, but the inventory is found by the barcode's raw value.
     */
    private void startScan()
    {
        imgBarcode.setClickable(false);
        final MaterialBarcodeScanner materialBarcodeScanner = new MaterialBarcodeScannerBuilder()
                .withActivity(this)
                .withEnableAutoFocus(true)
                .withBleepEnabled(true)
                .withBackfacingCamera()
                .withCenterTracker()
                .withText("Scanning...")
                .withResultListener(new MaterialBarcodeScanner.OnResultListener()
                {
                    @Override
                    public void onResult(Barcode barcode)
                    {

                        imgBarcode.setClickable(true);


                        // A barcode that matches no inventory cannot be sold; the user is told to
                        // add the product to inventory first.
                        Inventory inventory = Utilities.getInventory(QuickSale.this, barcode.rawValue);
                        if (inventory == null)
                        {
                            Toast.makeText(QuickSale.this, "Sorry, this product has not been added to you inventory. Kindly add to your inventory to proceed", Toast.LENGTH_SHORT).show();
                            edtProduct.setText("");
                        }
                        else
                        {
                            ItemOut item = new ItemOut();
                            if (TextUtils.isEmpty(inventory.getSellingPrice()))
                            {
                                Toast.makeText(QuickSale.this, "Unable to get product", Toast.LENGTH_LONG).show();
                            }
                            else
                            {
                                // Emptied before addAll because getExistingItem returns the full
                                // merged cart, not just the new item.
                                itemOuts.clear();

                                item.sellingPrice = inventory.sellingPrice;
                                item.packetType = Utilities.getPacketType(inventory.packetType);
                                item.name = inventory.name;
                                item.quantityLeft = inventory.quantity;
                                item.itemoutId = itemCount++;
                                item.quantity = "1";
                                item.setInventoryId(inventory.ServerId);

                                // Quantity 1, so the new row's total is its selling price.
                                double itemTotal = Integer.parseInt(item.quantity) * Double.parseDouble(item.sellingPrice);
                                item.total = String.valueOf(itemTotal);

                                // A scan of a product already in the cart raises that row's
                                // quantity by one instead of adding a second row.
                                itemOuts.addAll(getExistingItem(item));

                                saleAdapter = new ItemOutAdapter(QuickSale.this, R.layout.cell_itemout_listview, itemOuts);
                                listQuickSale.setAdapter(saleAdapter);
                                // getSum reads row widgets, so it is posted to run after the new
                                // adapter has laid the rows out.
                                listQuickSale.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        getSum();
                                    }
                                });
                            }
                        }
                    }
                })
                .build();
        try
        {
            // Exceptions thrown while starting the scanner are caught and ignored here.
            materialBarcodeScanner.startScan();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Linear scan that returns true at the first item with the same inventory id, and false for an
     * empty list.
     */
    private boolean itemExist(List<ItemOut> itemOuts, int inventoryId)
    {
        for (int x = 0; x < itemOuts.size(); x++)
        {
            ItemOut itemOut = itemOuts.get(x);
            if (itemOut.getInventoryId() == inventoryId) return true;
        }
        return false;
    }


    /**
     * Fills the spinner with a "- Customer -" placeholder (id 0) followed by every stored
     * customer, selects the placeholder, and keeps selectedCustomer in step with the selection.
     * Any exception is printed and the spinner keeps whatever it showed before.
     */
    private void loadCustomer(Spinner spnCustomer)
    {
        try
        {
            CustomerDataSource customerDataSource = new CustomerDataSource(this);
            customerList = new ArrayList<>();
            if(customerList!=null) customerList.clear();
            //insert value to the first position
            Customer customer = new Customer();
            customer.setName("- Customer -");
            customer.setCustomerId(0);
            customerList.add(customer);
            customerList.addAll(customerDataSource.getAllCustomer());
            // customerList is handed to the adapter, so selecting by index, as the save button
            // does after adding, matches positions in this list.
            ArrayAdapter<Customer> arrayAdapter = new ArrayAdapter<>(this, R.layout.spinner_item_, customerList);
            arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            arrayAdapter.notifyDataSetChanged();
            spnCustomer.setAdapter(arrayAdapter);
            spnCustomer.setSelection(0);
            spnCustomer.invalidate();
            //Set the OnItemSelectedListener
            spnCustomer.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long l)
                {
                    selectedCustomer = (Customer) parent.getItemAtPosition(pos);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView)
                {

                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Rows may have changed while the screen was away, so totals are recomputed once the list has
     * been laid out again.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        listQuickSale.post(new Runnable()
        {
            @Override
            public void run()
            {
                getSum();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Stored under BARCODE_KEY so onCreate can rebuild the item after the activity is
        // recreated.
        outState.putParcelable(BARCODE_KEY, barcodeResult);
        super.onSaveInstanceState(outState);
    }

    /**
     * A grant for REQUEST_ENABLE_BT starts a barcode scan. A denial, or an empty result from a
     * cancelled request, shows the camera-permission error. Other request codes go to the default
     * handling.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_ENABLE_BT:
                if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startScan();
                }
                else
                {
                    DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int id)
                        {
                            dialog.cancel();
                        }
                    };
                    (new AlertDialog.Builder(this)).setTitle("Error").setMessage(R.string.no_camera_permission)
                            .setPositiveButton(android.R.string.ok, buttonListener).show();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Dispatches the screen's taps: tax area, clear, fulfil and barcode button.
     */
    @Override
    public void onClick(View v)
    {
        if (v == taxedit)
        {
            showTaxDialog();
        }
        else if (v == btnClear && saleAdapter != null)
        {
            saleAdapter.clear();
            saleAdapter.notifyDataSetChanged();
            txtTotal.setText("₦0.00");
            txtSubTotal.setText("₦0.00");
            txtTax.setText("₦0.00");
        }
        else if (v == btnFulfil)
        {
            // The preview is built from the list's row widgets rather than from itemOuts, so
            // quantities and discounts typed into rows are included.
            if (itemOuts.size() > 0)
            {
                List<ItemOut> itemOutspreview = new ArrayList<>();
                itemOutspreview.clear();
                int count = listQuickSale.getChildCount();
                for (int i = 0; i < count; i++)
                {
                    // Row path: the row's first child holds the quantity (child 1), total (child
                    // 2) and hidden inventory id (child 3). Its own first child holds the name
                    // (0), a layout with the package text at 1, the price (2) and the discount
                    // (3). t1 and t are the same view.
                    LinearLayout view = (LinearLayout) listQuickSale.getChildAt(i);
                    LinearLayout t1 = (LinearLayout) view.getChildAt(0);
                    LinearLayout t2 = (LinearLayout) t1.getChildAt(0);
                    TextView txtName = (TextView) t2.getChildAt(0);
                    LinearLayout t3 = (LinearLayout) t2.getChildAt(1);
                    TextView txtPackage = (TextView) t3.getChildAt(1);

                    TextView txtSellingPrice = (TextView) t2.getChildAt(2);

                    EditText edtDiscount = (EditText) t2.getChildAt(3);

                    LinearLayout t = (LinearLayout) view.getChildAt(0);

                    EditText edtQuantity = (EditText) t.getChildAt(1);
                    TextView txtTotal = (TextView) t.getChildAt(2);

                    // Preview items carry quantity, discount, name, total and package only;
                    // selling price is not copied.
                    ItemOut itemOut = new ItemOut();
                    itemOut.quantity = edtQuantity.getText().toString();
                    itemOut.discount = edtDiscount.getText().toString();
                    itemOut.name = txtName.getText().toString();
                    itemOut.total = txtTotal.getText().toString();
                    if (txtPackage.getText() != null)
                    {
                        itemOut.packetType = txtPackage.getText().toString();
                    }
                    itemOutspreview.add(itemOut);
                }
                showPreview(itemOutspreview);
            }
        }
        else if (v == imgBarcode)
        {

            startScan();
        }
    }



    /**
     * Saves the sale first so its row id (saleId) can serve as SalesId and seed the invoice number.
     * Each visible row is then checked against stock, written as a SaleItem and deducted from
     * inventory. The sale is then sent to store peers, posted to the API, or kept as offline, in
     * that order of preference. It runs inside the checkout's transaction and marks it successful
     * only when the sale goes ahead.
     */
    private void fulfilOrder()
    {

        // Store details for the receipt header; a missing preference prints as the text "null".
        String StoreLocationName = sharedpreferences.getString("StoreLocationName", null);
        String StoreNumber = sharedpreferences.getString("PhoneNumber", null);
        String StoreAddress = sharedpreferences.getString("StoreLocationAddress", null);
        String soldby = sharedpreferences.getString("ContactName", null);
        // fulfilOrder walks the laid-out rows, not itemOuts, so the saved items are exactly what
        // the user sees and edited.
        int count = listQuickSale.getChildCount();
        if (itemOuts.size() > 0)
        {
            salesObj = new JSONObject();
            salesItems = new JSONArray();
            Billings = "";
            Billitems = "";
            Sale sale = new Sale();
            sale.setIsSynchronise(0);
            // Local date with 12-hour hours from 0 to 11, so half past noon appears as "00:30 PM".
            String date = new SimpleDateFormat("dd/MM/yyyy KK:mm a").format(new Date());
            // Server date in ISO-like form with no time zone, sent as DateCreated.
            String dateServer = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
            sale.setDateCreated(date);
            sale.setCreated_online(0);
            sale.setSoldby(soldby);
            sale.setTotalQuantity(totalQuantity);
            sale.totalAmount = String.valueOf(Total_amount);
            if (selectedCustomer != null)
            {
                // The sale's customerId field receives the customer's name.
                sale.customerId = selectedCustomer.name;
                sale.customerEmail = selectedCustomer.email;
            }
            SaleDataSource saleDataSource = new SaleDataSource(this);
            // The new row id becomes SalesId in the JSON, the key for every SaleItem and the input
            // to the invoice number.
            long saleId = saleDataSource.createSale(sale);
            String invoiceNo = Utilities.GenerateInvoice(saleId,StoreLocationName);
            //try JSON
            try
            {
                salesObj.put("SalesId", saleId);
                salesObj.put("InvoiceNo", invoiceNo);
                salesObj.put("SoldBy", soldby);
                // A Total_amount that does not parse throws NumberFormatException, which this
                // catch does not take; it reaches the checkout handler, and the whole checkout
                // rolls back.
                salesObj.put("SalesTotal", Double.valueOf(Total_amount));
                salesObj.put("DateCreated", dateServer);
                // Used only on the receipt; with no customer the JSON gets "Not Available"
                // instead.
                String CustomerName = "No Customer Name";
                if (selectedCustomer != null)
                {
                    salesObj.put("CustomerName", selectedCustomer.name);
                    salesObj.put("CustomerEmail", selectedCustomer.email);
                    Log.d("has email", "has Email :" + selectedCustomer.email);
                    CustomerName = selectedCustomer.name;
                }
                else
                {
                    salesObj.put("CustomerName", "Not Available");
                }
                /**** Print bill info ****/
                Billinfo = "\n" +StoreLocationName + "\n" + StoreNumber+"\n"+StoreAddress+"\n" + invoiceNo + "\n" + date + "\n" + CustomerName + "\n";
                Billings += "Total Qty:  " + totalQuantity + "\n";
                Billings += "Total Value:  N" + Total_amount + "\n";
                Log.d("totall", "Total Amount: " + Total_amount + " " + totalQuantity);
            }
            catch (JSONException e1)
            {
                e1.printStackTrace();
            }
            // Stays 0 unless a sale item is saved. It is reset to 0 whenever the sale is refused,
            // and the final success test reads it.
            long saleItemId = 0;
            // Recomputed from the rows themselves rather than taken from Total_amount, and used
            // for the final total passed to updateSale and SaleSuccess.
            double totalAmount = 0;
            for (int i = 0; i < count; i++)
            {
                LinearLayout view = (LinearLayout) listQuickSale.getChildAt(i);
                LinearLayout t1 = (LinearLayout) view.getChildAt(0);
                LinearLayout t2 = (LinearLayout) t1.getChildAt(0);
                TextView txtName = (TextView) t2.getChildAt(0);
                LinearLayout t3 = (LinearLayout) t2.getChildAt(1);
                TextView txtPackage = (TextView) t3.getChildAt(1);
                TextView edtSellingPrice = (TextView) t2.getChildAt(2);
                EditText edtDiscount = (EditText) t2.getChildAt(3);
                LinearLayout t = (LinearLayout) view.getChildAt(0);
                EditText edtQuantity = (EditText) t.getChildAt(1);
                TextView txtTotal = (TextView) t.getChildAt(2);
                TextView txtInventoryId = (TextView) t.getChildAt(3);
                ItemOut itemOut = new ItemOut();
                itemOut.quantity = edtQuantity.getText().toString();
                itemOut.sellingPrice = edtSellingPrice.getText().toString();
                itemOut.name = txtName.getText().toString();
                itemOut.total = txtTotal.getText().toString();
                if (txtPackage.getText() != null)
                {
                    itemOut.packetType = txtPackage.getText().toString();
                }
                // The quantity text is parsed as a number, so an empty quantity field throws here
                // and the checkout rolls back.
                double quantity = Double.parseDouble(edtQuantity.getText().toString());
                double sell = quantity * Double.parseDouble(itemOut.sellingPrice);
                // Discount is a percentage of the row value. For example, price 150, quantity 2
                // and discount 5 give 300, less 15, adding 285 to totalAmount.
                if (!TextUtils.isEmpty(edtDiscount.getText()))
                {
                    itemOut.discount = edtDiscount.getText().toString();
                    double discount = Double.parseDouble(edtDiscount.getText().toString());
                    double discountValue = (discount / 100) * sell;
                    double tsell = sell -discountValue ;
                    totalAmount += tsell;
                }
                else
                {
                    totalAmount += sell;
                }

                // The tax percentage is read again for each row and stored on each SaleItem and
                // JSON item.
                String tax = prefs.getString(TAX_PERCENTAGE_KEY, null);
                Double discount_value;
                // An empty discount is saved as 0.0 so the SaleItem and JSON always hold a number.
                if (edtDiscount.getText().toString().equals(""))
                {
                    discount_value = 0.0;
                }
                else
                {
                    discount_value = Double.valueOf(edtDiscount.getText().toString());
                }
                saleItem = new SaleItem();
                saleItem.setQuantity(itemOut.quantity);
                saleItem.setSaleId(saleId);
                saleItem.setDiscount(String.valueOf(discount_value));
                saleItem.setServerInventoryId(txtInventoryId.getText().toString());
                saleItem.sellingPrice = edtSellingPrice.getText().toString();
                saleItem.setTax(tax);
                saleItem.setName(itemOut.name);
                // The package text shown in the row is mapped back to its id for storage.
                saleItem.setPackage_type(Utilities.getPacketTypeById(itemOut.packetType));
                saleItem.setSold_cost(itemOut.sellingPrice);
                saleItemDataSource = new SaleItemDataSource(this);
                InventoryDataSource inventoryDataSource = new InventoryDataSource(this);
                // The stock check uses the inventory found by the row's product name. If none
                // matches, getQuantity throws and the checkout handler rolls the whole sale back.
                Inventory inventory = Utilities.getInventoryByProductName(this, itemOut.name);
                // Stock after this row. For example, 10 in stock and quantity 4 leave 6.
                int items_left = (inventory.getQuantity() - Integer.valueOf(itemOut.quantity));
                // The first item starts the body without a leading newline. Each item adds its
                // name line and then quantity (left-aligned, width 4), price and total
                // (right-aligned, width 10 each).
                if (Billitems.equals(""))
                {
                    Billitems = String.format(itemOut.name);
                    Billitems += "\n " + String.format("%1$-4s %2$10s %3$10s", itemOut.quantity, itemOut.sellingPrice, itemOut.total);
                }
                else
                {
                    Billitems += "\n " + String.format(itemOut.name);
                    Billitems += "\n " + String.format("%1$-4s %2$10s %3$10s", itemOut.quantity, itemOut.sellingPrice, itemOut.total);
                }
                try
                {
                    // JSON item for the API and Store Connect. It is added before the stock check,
                    // but a refused row stops the whole sale, so it is never sent.
                    JSONObject item = new JSONObject();
                    item.put("InventoryId", inventory.getServerId());
                    item.put("Quantity", Integer.valueOf(itemOut.quantity));
                    item.put("Tax", tax == null ? 0.0 : Double.valueOf(tax));
                    item.put("Discount", discount_value);
                    // Store Connect peers store each item with its name, packing and price.
                    item.put("ProductName", itemOut.name);
                    item.put("PackingType", saleItem.getPackage_type());
                    item.put("SellingPrice", itemOut.sellingPrice);
                    salesItems.put(item);
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }
                Log.d("InventoryID", "InventoryID: " + inventory.getServerId());
                // The checks run in this order: no stock at all, then not enough stock; either one
                // deletes the saved sale, clears saleItemId so the checkout's transaction rolls back
                // the rows saved so far, and stops the loop. items_left can only be negative in
                // the second case, so the branches after it see items_left ≥ 0.
                if (inventory.getQuantity() == 0)
                {
                    Toast.makeText(this, "You cannot make this sale \n You have only no " + itemOut.getName() + " left", Toast.LENGTH_SHORT).show();
                    saleDataSource.deleteEntry(saleId);
                    saleItemId = 0;
                    break;
                }
                else if(inventory.getQuantity() < (Integer.valueOf(itemOut.quantity)))
                {
                    Toast.makeText(this, "You cannot make this sale \n You have only " + inventory.getQuantity() +" "+itemOut.getName() + " left", Toast.LENGTH_SHORT).show();
                    saleDataSource.deleteEntry(saleId);
                    saleItemId = 0;
                    break;
                }
                else if ((items_left != 0) && (items_left < Integer.valueOf(inventory.getReorderLevel())))
                {
                    inventoryDataSource.updateInventoryCount(Integer.valueOf(txtInventoryId.getText().toString()),
                            (inventory.getQuantity() - Integer.valueOf(itemOut.quantity)));
                    // saleItemId keeps the id from the most recent createSaleItem. Below, it serves
                    // as the success test.
                    saleItemId = saleItemDataSource.createSaleItem(saleItem);
                    String dateCurrent = new SimpleDateFormat("dd/MM/yyyy KK:mm a", Locale.getDefault()).format(new Date());
                    try
                    {
                        //Trigger Jobs
                        ReorderNotifierJob.runJobImmediately("Low Stock Batch", itemOut.getName(), String.valueOf(items_left));
                        // Logging and job failures are caught here, so they never stop the sale.
                        activityLogDataSource.createActivity("New Sales Added",saleItem.getQuantity()+" item(s) sold",dateCurrent,null, null);
                        activityLogDataSource.createActivity("Low Batch Stocks","You have "+String.valueOf(items_left)+" "+itemOut.getName()+" items left",dateCurrent,null,null);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
                else if (items_left == 0)
                {
                    saleItemId = saleItemDataSource.createSaleItem(saleItem);
                    String dateCurrent = new SimpleDateFormat("dd/MM/yyyy KK:mm a", Locale.getDefault()).format(new Date());
                    inventoryDataSource.deleteEntry(inventory.getServerId());
                    try
                    {
                        //Trigger Jobs
                        ReorderNotifierJob.runJobImmediately("Batch Empty", itemOut.getName(), String.valueOf(items_left));
                        activityLogDataSource.createActivity("New Sales Added",saleItem.getQuantity()+" item(s) sold",dateCurrent,null, null);
                        activityLogDataSource.createActivity("Batch Empty","You have exhausted this batch of "+itemOut.getName(),dateCurrent,null,null);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        String dateCurrent = new SimpleDateFormat("dd/MM/yyyy KK:mm a", Locale.getDefault()).format(new Date());
                        activityLogDataSource.createActivity("New Sales Added",saleItem.getQuantity()+" item(s) sold",dateCurrent,null, null);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }
                    // The count is updated through the row's hidden inventory id, while the stock
                    // figure comes from the name lookup above.
                    inventoryDataSource.updateInventoryCount(Integer.valueOf(txtInventoryId.getText().toString()),
                            (inventory.getQuantity() - Integer.valueOf(itemOut.quantity)));
                    saleItemId = saleItemDataSource.createSaleItem(saleItem);
                }
            }

            /*********** Update tax value *****************/
            String tax = prefs.getString(TAX_PERCENTAGE_KEY, null);
            double taxAmount = 0;
            if (tax != null)
            {
                taxAmount = (Double.parseDouble(tax) / 100) * totalAmount;
            }
            final double finTotal = totalAmount + taxAmount;
            // A positive saleItemId means the loop ran to the end without a refused row; with no
            // laid-out rows it stays 0 and the sale is not submitted.
            if (saleItemId > 0)
            {
                /**** Verify if connected to Store Local Connect ****/
                if (prefs_store_connect.getBoolean("Connected", false))
                {
                    /**** Check if the Mobile app is the server ****/
                    if (prefs_store_connect.getBoolean("Admin", false))
                    {
                        wroupService = WroupService.getInstance(getApplicationContext());
                        //Check if Device is contected to another Device
                        if (prefs_store_connect.getInt("Clients", 0) >= 1)
                        {
                            MessageWrapper normalMessage = new MessageWrapper();
                            // getSales_Local adds the total quantity, store ids and Module 2 to
                            // the payload built above.
                            normalMessage.setMessage(getSales_Local());
                            normalMessage.setMessageType(MessageWrapper.MessageType.NORMAL);
                            boolean status = wroupService.sendMessageToAllClients(normalMessage);
                            wroupService.getClientsConnected();
                            if (status)
                            {
                                // Stores the invoice number and final total with 0 as the third
                                // argument, as the offline and network-error paths do; the client
                                // path and API success pass 1.
                                saleDataSource.updateSale(invoiceNo, String.valueOf(finTotal), 0, saleId);
                                Toast.makeText(this, "Sale Successful(Offline Mode)", Toast.LENGTH_LONG).show();
                                // SaleSuccess gets sentRecipt 0, the sale id, invoice and total.
                                // CLEAR_TOP with NEW_TASK replaces this screen, which then
                                // finishes.
                                Intent successIntent = new Intent(this, SaleSuccess.class);
                                successIntent.putExtra("sentRecipt", 0);
                                successIntent.putExtra("saleId", saleId);
                                successIntent.putExtra("invoiceId", invoiceNo);
                                successIntent.putExtra("total", String.valueOf(finTotal));
                                successIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                successIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(successIntent);
                                overridePendingTransition(R.anim.right_to_left, R.anim.right);
                                finish();
                            }
                            else
                            {
                                Toast.makeText(this, "Failed, kindly try again", Toast.LENGTH_LONG).show();
                                // If the peer send fails, the local sale, its items and the stock
                                // deductions are undone so a retry starts clean.
                                saleDataSource.deleteEntry(saleId);
                                // Items are deleted by sale id along with the sale row, and
                                // saleItemId is cleared so the transaction is not marked
                                // successful.
                                saleItemDataSource.deleteEntries(saleId);
                                saleItemId = 0;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, "No clients connected, kindly end connection to proceed", Toast.LENGTH_LONG).show();
                            saleItemId = 0;
                        }
                    }
                    else
                    {
                        wroupClient = WroupClient.getInstance(getApplicationContext());
                        MessageWrapper normalMessage = new MessageWrapper();
                        normalMessage.setMessage(getSales_Local());
                        normalMessage.setMessageType(MessageWrapper.MessageType.NORMAL);
                        if (wroupClient.sendMessageToAllClients(normalMessage))
                        {
                            // The client path records the sale with 1 as the third argument and
                            // opens SaleSuccess without printing.
                            saleDataSource.updateSale(invoiceNo, String.valueOf(finTotal), 1, saleId);
                            Toast.makeText(this, "Sale Successful", Toast.LENGTH_LONG).show();
                            Intent successIntent = new Intent(this, SaleSuccess.class);
                            successIntent.putExtra("sentRecipt", 0);
                            successIntent.putExtra("invoiceId", invoiceNo);
                            successIntent.putExtra("saleId", saleId);
                            successIntent.putExtra("total", String.valueOf(finTotal));
                            successIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            successIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(successIntent);
                            overridePendingTransition(R.anim.right_to_left, R.anim.right);
                            finish();
                        }
                        else
                        {
                            Toast.makeText(this, "Failed, kindly try again", Toast.LENGTH_LONG).show();
                            saleDataSource.deleteEntry(saleId);
                            saleItemDataSource.deleteEntries(saleId);
                            saleItemId = 0;
                        }
                    }
                }
                else
                {
                    // Online: post to the API and decide in the callbacks. Offline: record the
                    // sale with 0, print and finish at once.
                    if (Utilities.isDeviceOnline(this))
                    {
                        // Blocks the fulfil and clear buttons and dims the form while the request
                        // is in flight; the failure branches in the callbacks undo it.
                        showProgress(true);
                        // A new request queue is created for each sale.
                        RequestQueue queue = Volley.newRequestQueue(this);
                        // The body is built once, now, from salesObj and salesItems; the final
                        // getBody closure reads it.
                        final String sales_requestBody = getSales();
                        String URL_postSales = Constant.API_URL + "PostSalesItems";
                        StringRequest create_sale = new StringRequest(Request.Method.POST, URL_postSales,
                                new Response.Listener<String>()
                                {
                                    @Override
                                    public void onResponse(String response)
                                    {
                                        // Both stay null if the reply is not JSON or lacks a key,
                                        // and a null status takes the failure branch.
                                        String new_value = null;
                                        String new_status = null;
                                        if (response != null)
                                        {
                                            try
                                            {
                                                JSONObject jsonObject = new JSONObject(response);
                                                new_value = jsonObject.getString("Value");
                                                new_status = jsonObject.getString("Status");
                                            }
                                            catch (JSONException e)
                                            {
                                                e.printStackTrace();
                                            }
                                            Log.d("response", "Sales_reposnse: " + response);
                                            // Only the exact Status "Successful" marks the sale as
                                            // sent and prints; any other status, or a reply that is
                                            // not JSON, keeps the user on this screen with the status
                                            // text shown.
                                            if ("Successful".equals(new_status))
                                            {
                                                saleDataSource.updateSale(invoiceNo, String.valueOf(finTotal), 1, saleId);
                                                printReciept();
                                                Intent successIntent = new Intent(QuickSale.this, SaleSuccess.class);
                                                successIntent.putExtra("sentRecipt", 1);
                                                successIntent.putExtra("sentReciptID", new_value);
                                                successIntent.putExtra("invoiceId", invoiceNo);
                                                successIntent.putExtra("saleId", saleId);
                                                successIntent.putExtra("total", String.valueOf(finTotal));
                                                successIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                successIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(successIntent);
                                                overridePendingTransition(R.anim.right_to_left, R.anim.right);
                                                finish();
                                            }
                                            else
                                            {
                                                showProgress(false);
                                                // A Value of "2" replaces the server's status with a
                                                // message suggesting an offline sale.
                                                if ("2".equals(new_value))
                                                {
                                                    new_status = "Apologies, we are unable to post this sale, you could however make this sale offline pending when this issue is resolved";
                                                }
                                                AlertDialog.Builder builder = new AlertDialog.Builder(QuickSale.this, R.style.MyDialogTheme);
                                                builder.setTitle("Action Failed!");
                                                builder.setMessage(new_status);
                                                // Retry only closes the dialog; the user starts the
                                                // checkout again.
                                                builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
                                                {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which)
                                                    {
                                                        dialog.dismiss();
                                                    }
                                                });
                                                builder.create().show();
                                            }
                                        }
                                    }
                                },
                                new Response.ErrorListener()
                                {
                                    @Override
                                    public void onErrorResponse(VolleyError error)
                                    {
                                        // Any network error, including the timeout, is handled as
                                        // an offline sale: it is recorded with 0, printed, and
                                        // SaleSuccess opens with sentRecipt 0.
                                        Log.e("Sales Error", "Sales error: " + error.getMessage());
                                        showProgress(false);
                                        saleDataSource.updateSale(invoiceNo, String.valueOf(finTotal), 0, saleId);
                                        printReciept();
                                        Intent successIntent = new Intent(QuickSale.this, SaleSuccess.class);
                                        successIntent.putExtra("sentRecipt", 0);
                                        successIntent.putExtra("invoiceId", invoiceNo);
                                        successIntent.putExtra("saleId", saleId);
                                        successIntent.putExtra("total", String.valueOf(finTotal));
                                        successIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        successIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(successIntent);
                                        overridePendingTransition(R.anim.right_to_left, R.anim.right);
                                        finish();
                                    }
                                })
                        {
                            @Override
                            public String getBodyContentType()
                            {
                                // Declares the body as UTF-8 JSON, matching the bytes produced by
                                // getBody.
                                return String.format("application/json; charset=utf-8");
                            }

                            @Override
                            public Map<String, String> getHeaders() throws AuthFailureError
                            {
                                // Headers repeat the JSON content type and add the client id and
                                // secret headers the API expects.
                                HashMap<String, String> headers = new HashMap<String, String>();
                                headers.put("Content-Type", "application/json; charset=utf-8");
                                headers.put("ClientId", "YOUR_CLIENT_ID");
                                headers.put("ClientSecret", "YOUR_CLIENT_SECRET");
                                return headers;
                            }

                            @Override
                            public byte[] getBody() throws AuthFailureError
                            {
                                try
                                {
                                    // UTF-8 bytes of the prepared payload; a null body sends no
                                    // content.
                                    return sales_requestBody == null ? null : sales_requestBody.getBytes("utf-8");
                                }
                                catch (UnsupportedEncodingException uee)
                                {
                                    Log.e("Auth Error", "Auth error: " + uee.getMessage());
                                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", sales_requestBody, "utf-8");
                                    showProgress(false);
                                    return null;
                                }
                            }

                        };
                        // 30-second socket timeout with Volley's default retry count and backoff
                        // multiplier.
                        int socketTimeout = 30000;//30 seconds
                        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                        // The request is only queued here; fulfilOrder returns before any reply,
                        // and the callbacks act on the sale later.
                        create_sale.setRetryPolicy(policy);
                        queue.add(create_sale);
                    }
                    else
                    {
                        saleDataSource.updateSale(invoiceNo, String.valueOf(finTotal), 0, saleId);
                        printReciept();
                        Intent successIntent = new Intent(QuickSale.this, SaleSuccess.class);
                        successIntent.putExtra("invoiceId", invoiceNo);
                        successIntent.putExtra("saleId", saleId);
                        successIntent.putExtra("total", String.valueOf(finTotal));
                        successIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        successIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(successIntent);
                        overridePendingTransition(R.anim.right_to_left, R.anim.right);
                        Toast.makeText(this, "Sale Successful(Offline Mode)", Toast.LENGTH_LONG).show();
                        finish();
                    }
                }
            }
            else
            {
                Toast.makeText(this, "Unable to submit item", Toast.LENGTH_LONG).show();
            }
            // Keeps this checkout's writes; a failed send clears saleItemId and so rolls them back.
            if (saleItemId > 0)
            {
                MySqLiteHelper.getInstance(this).getWritableDatabase().setTransactionSuccessful();
            }


        }
    }

    /**
     * Returns the full cart as it should look after adding item. It starts with the new item, then
     * copies every laid-out row from its widgets. When a row has the new item's inventory id, the
     * new item is dropped and that row's quantity goes up by one, so a repeat pick merges into the
     * existing row and keeps its position.
     */
    private List<ItemOut> getExistingItem(ItemOut item)
    {
        // Works from the current row widgets, so edited quantities and discounts carry over into
        // the rebuilt list.
        int count = listQuickSale.getChildCount();

        List<ItemOut> itemOuts = new ArrayList<>();
        itemOuts.add(item);
        for (int i = 0; i < count; i++)
        {
            LinearLayout view = (LinearLayout) listQuickSale.getChildAt(i);
            LinearLayout t1 = (LinearLayout) view.getChildAt(0);
            LinearLayout t2 = (LinearLayout) t1.getChildAt(0);
            TextView txtName = (TextView) t2.getChildAt(0);
            LinearLayout t3 = (LinearLayout) t2.getChildAt(1);
            TextView txtPackage = (TextView) t3.getChildAt(1);
            TextView edtSellingPrice = (TextView) t2.getChildAt(2);
            EditText edtDiscount = (EditText) t2.getChildAt(3);


            LinearLayout t = (LinearLayout) view.getChildAt(0);
            EditText edtQuantity = (EditText) t.getChildAt(1);
            TextView txtTotal = (TextView) t.getChildAt(2);
            TextView txtInventoryId = (TextView) t.getChildAt(3);
            ItemOut itemOut = new ItemOut();
            // Inventory id from the row's hidden text view, parsed as an int; it must match the id
            // compared by itemExist.
            int inventoryId = Integer.parseInt(txtInventoryId.getText().toString());
            itemOut.sellingPrice = edtSellingPrice.getText().toString();
            itemOut.name = txtName.getText().toString();
            itemOut.total = txtTotal.getText().toString();
            itemOut.setInventoryId(inventoryId);

            // Compared against the list built so far. While the new item is still in it, a
            // matching row is the repeat; after it is removed, only a second row with the same id
            // would match.
            if (itemExist(itemOuts, inventoryId))
            {
                int qty = Integer.parseInt(edtQuantity.getText().toString());
                // Removes the new item by object; later matches find nothing to remove and just
                // bump that row.
                itemOuts.remove(item);
                itemOut.quantity = String.valueOf(qty + 1);
                // The row total follows the new quantity (less the row's discount), as the row's
                // watcher computes it.
                double price = Double.parseDouble(itemOut.sellingPrice) * (qty + 1);
                String discount = edtDiscount.getText().toString();
                itemOut.total = String.valueOf(discount.equals("") ? price : price - (Double.parseDouble(discount) / 100) * price);
            }
            else
            {
                itemOut.quantity = edtQuantity.getText().toString();
            }
            if (txtPackage.getText() != null)
            {
                itemOut.packetType = txtPackage.getText().toString();
            }
            if (edtDiscount.getText() == null && edtDiscount.getText().toString().equals(""))
            {
                itemOut.discount = "0";
            }
            else
            {
                itemOut.discount = edtDiscount.getText().toString();
            }
            // Rows are appended in screen order after any new item left at the front.
            itemOuts.add(itemOut);

        }
        return itemOuts;
    }

    /**
     * Totals the laid-out rows: rows with an empty quantity or total are skipped. It sets
     * totalQuantity and shows subtotal, tax and grand total, and stores the grand total in
     * Total_amount. Because it reads row widgets, callers post it to run after layout.
     */
    private void getSum()
    {
        int count = listQuickSale.getChildCount();
        double itemsTotal = 0;
        totalQuantity = 0;
        Log.d("Sum Called", "Sum Called 1: " + count);
        for (int i = 0; i < count; i++)
        {
            Log.d("Sum Called", "Sum Called 2");
            LinearLayout view = (LinearLayout) listQuickSale.getChildAt(i);
            LinearLayout t = (LinearLayout) view.getChildAt(0);
            EditText rowQuantity = (EditText) t.getChildAt(1);
            TextView rowTotal = (TextView) t.getChildAt(2);
            if (!TextUtils.isEmpty(rowTotal.getText()) && !TextUtils.isEmpty(rowQuantity.getText()))
            {
                Log.d("Sum Called", "Sum Called 3");
                // For example, rows with totals 540 and 285 give a subtotal of 825.0, and 7.5% tax
                // gives 61.875, shown as ₦61.88.
                int qty = Integer.parseInt(rowQuantity.getText().toString());
                double lineTotal = Double.parseDouble(rowTotal.getText().toString());
                totalQuantity += qty;
                itemsTotal += lineTotal;
            }
        }
        // Subtotal and total are shown unformatted, so 825 appears as ₦825.0 and the total as
        // ₦886.875, while tax uses two decimals.
        txtSubTotal.setText("₦" + String.valueOf(itemsTotal));
        String tax = prefs.getString(TAX_PERCENTAGE_KEY, null);
        double taxAmount = 0;
        // With no tax set, taxAmount stays 0 and the tax label keeps whatever it showed before.
        if (tax != null)
        {
            taxAmount = (Double.parseDouble(tax) / 100) * itemsTotal;
            txtTax.setText("₦" + String.format("%.2f", taxAmount));
        }
        // Kept as unformatted text; fulfilOrder parses it back with Double.valueOf.
        Total_amount = String.valueOf(itemsTotal + taxAmount);
        txtTotal.setText("₦" + String.valueOf(itemsTotal + taxAmount));

    }

    /**
     * Edits the tax percentage. Only a number is stored, since Double.parseDouble reads the tax
     * wherever it is used; an empty or non-numeric value keeps the old one.
     */
    public void showTaxDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.custom_dialog, null);
        dialogBuilder.setView(dialogView);
        final EditText edt = (EditText) dialogView.findViewById(R.id.edit1);
        // Prefilled with the current value; an unset value leaves the field empty.
        edt.setText(prefs.getString(TAX_PERCENTAGE_KEY, null));
        dialogBuilder.setTitle("Tax Value");
        dialogBuilder.setMessage("Enter a percentage tax value");
        dialogBuilder.setPositiveButton("Done", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String value = edt.getText().toString();
                try
                {
                    // The parse only validates: empty or non-numeric text throws, so the toast
                    // shows and nothing is saved.
                    Double.parseDouble(value);
                }
                catch (NumberFormatException e)
                {
                    Toast.makeText(QuickSale.this, "Enter a percentage tax value", Toast.LENGTH_SHORT).show();
                    return;
                }
                prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(TAX_PERCENTAGE_KEY, value);
                // commit writes synchronously, so the next getSum or fulfilOrder reads the new
                // percentage; the displayed totals keep the old tax until getSum runs again.
                editor.commit();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                //pass
            }
        });
        dialogBuilder.create().show();
   }



    /**
     * List adapter for the cart rows. Each row shows an item's fields and holds a hidden inventory
     * id that other methods read back by child position. A TextWatcher bound to the quantity and
     * discount fields recomputes the row total and the screen totals. A delete button removes the
     * item and rebuilds the list.
     */
    public class ItemOutAdapter extends ArrayAdapter<ItemOut>
    {
        boolean qty_check;
        Context context;
        int layoutResourceId;
        List<ItemOut> items = null;

        public ItemOutAdapter(Context context, int layoutResourceId, List<ItemOut> items)
        {
            super(context, layoutResourceId, items);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
            this.items = items;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Reuses a recycled row when given one; otherwise inflates the row layout.
            if (convertView == null)
            {
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                convertView = inflater.inflate(layoutResourceId, parent, false);
            }
            // A rebound row drops the watcher of its last binding, so edits reach only this item.
            ((EditText) convertView.findViewById(R.id.txtQuantity)).removeTextChangedListener((TextWatcher) convertView.getTag());
            ((EditText) convertView.findViewById(R.id.txtDiscount)).removeTextChangedListener((TextWatcher) convertView.getTag());
            // position is captured by the watcher and the delete listener, so both act on the item
            // bound here.
            final ItemOut itemout = items.get(position);
            TextView txtName = (TextView) convertView.findViewById(R.id.txtName);
            txtName.setText(itemout.getName());

            TextView txtleft = (TextView) convertView.findViewById(R.id.txtlefts);
            // Stock left as read from inventory when the item was added; edits do not change it.
            txtleft.setText(String.valueOf(itemout.quantityLeft));

            TextView txtPacketType = (TextView) convertView.findViewById(R.id.txtPacketType);
            txtPacketType.setText(itemout.getPacketType());

            final EditText txtQuantity = (EditText) convertView.findViewById(R.id.txtQuantity);
            // These setText calls run before the new watcher is attached, so binding does not
            // trigger a recompute.
            txtQuantity.setText(itemout.getQuantity());

            final EditText txtDiscount = (EditText) convertView.findViewById(R.id.txtDiscount);
            txtDiscount.setText(itemout.getDiscount());

            final TextView txtTotal = (TextView) convertView.findViewById(R.id.txtTotal);
            txtTotal.setText(itemout.getTotal());

            final TextView txtSellingPrice = (TextView) convertView.findViewById(R.id.txtSellingPrice);
            txtSellingPrice.setText(itemout.getSellingPrice());

            qty_check = true;

            ImageView imgDelete = (ImageView) convertView.findViewById(R.id.imgDelete);
            TextView txtInventoryId = (TextView) convertView.findViewById(R.id.txtInventoryId);
            // Hidden inventory id that getExistingItem and fulfilOrder read back to merge rows and
            // update stock.
            txtInventoryId.setText(String.valueOf(itemout.getInventoryId()));

            new InventoryDataSource(getContext());
            Utilities.getInventory(getContext(), itemout.getName());
            TextWatcher textWatcher = new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
                // Row total is price × quantity less discount%. For example, price 200, qty 3 and
                // discount 10 give 600 then 540. An empty quantity leaves the old total, but
                // getSum still runs. The row's values are kept in its item, from which a delete
                // rebuilds the list.
                @Override
                public void afterTextChanged(Editable s)
                {
                        // The total is recomputed only for a non-empty quantity; the write-back
                        // below and getSum run on every change.
                        if(!TextUtils.isEmpty(txtQuantity.getText().toString()) && qty_check)
                        {
                            String qty = txtQuantity.getText().toString();
                            //Get Selected Quantity
                            int quantity = Integer.parseInt(qty);
                            String sPrice = txtSellingPrice.getText().toString();
                            //convert to Float
                            float sellingPrice = Float.parseFloat(sPrice);
                            // Float arithmetic for price times quantity, e.g. 200 × 3 gives 600.0.
                            float total = sellingPrice * quantity;
                            txtTotal.setText(String.valueOf(total));
                            String discountText = txtDiscount.getText().toString();
                            //if discount has a value
                            if (!discountText.equals(""))
                            {
                                //Get Discount Value
                                double discount = Double.parseDouble(txtDiscount.getText().toString());

                                //Get Current Sell Price
                                double selling = Double.parseDouble(itemout.getSellingPrice());

                                //Convert Product Qty
                                double qtynew = Double.parseDouble(qty);

                                // The discount is taken from the item's stored price times the
                                // typed quantity, then subtracted from the total just written.
                                double discountValue = (discount / 100) * selling * qtynew;

                                double aTotal = Double.parseDouble(txtTotal.getText().toString());

                                double discountedTotal = aTotal - discountValue;

                                txtTotal.setText(String.valueOf(discountedTotal));

                            }
                        }
                        // The item stays in step with the widgets, so a rebuild after a delete
                        // keeps the user's edits.
                        itemout.quantity = txtQuantity.getText().toString();
                        itemout.discount = txtDiscount.getText().toString();
                        itemout.total = txtTotal.getText().toString();
                        getSum();
                }
            };
            // One watcher serves both fields, since either change alters the row total.
            txtQuantity.addTextChangedListener(textWatcher);
            txtDiscount.addTextChangedListener(textWatcher);
            // The tag keeps this watcher so the next binding of this view can detach it.
            convertView.setTag(textWatcher);
            imgDelete.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Removes the item at the bound position, then rebuilds the adapter so the
                    // remaining rows are rebound with fresh positions.
                    itemOuts.remove(position);
                    saleAdapter = new ItemOutAdapter(QuickSale.this, R.layout.cell_itemout_listview, itemOuts);
                    listQuickSale.setAdapter(saleAdapter);

                    // getSum reads row widgets, so it waits until the rebuilt list is laid out.
                    listQuickSale.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            getSum();
                        }
                    });
                }
            });

            return convertView;
        }

        @Override
        public ItemOut getItem(int position)
        {
            return super.getItem(position);
        }

    }

    /**
     * Dims the form, shows the spinner and makes fulfil and clear unclickable while busy, and
     * undoes all of it when show is false.
     */
    private void showProgress(final boolean show)
    {
        if (show)
        {
            pgrGen.setVisibility(View.VISIBLE);
            form_layout.setAlpha(0.5f);
            btnFulfil.setClickable(false);
            btnClear.setClickable(false);
        }
        else
        {
            pgrGen.setVisibility(View.GONE);
            form_layout.setAlpha(1);
            btnFulfil.setClickable(true);
            btnClear.setClickable(true);
        }
    }

    /**
     * Builds the API payload: {"SalesItem": [...], "Sale": {...}, "StoreName": ...}. It adds
     * StoreId and StoreLocationId to salesObj as ints. It mutates salesObj, so it must follow
     * fulfilOrder.
     */
    public String getSales()
    {
        JSONObject cartItemsObject = new JSONObject();
        String storeId = sharedpreferences.getString("StoreId", null);
        String StoreLocationId = sharedpreferences.getString("StoreLocationId", null);
        Log.e("StoreId", "Storeid: " + storeId + " " + StoreLocationId);
        try
        {
            // Integer.valueOf throws NumberFormatException for missing or non-numeric ids; the
            // JSONException catch does not take it.
            salesObj.put("StoreId", Integer.valueOf(storeId));
            salesObj.put("StoreLocationId", Integer.valueOf(StoreLocationId));
            cartItemsObject.put("SalesItem", salesItems);
            cartItemsObject.put("Sale", salesObj);
            String StoreLocationName = sharedpreferences.getString("StoreLocationName", null);
            cartItemsObject.put("StoreName", StoreLocationName);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        return cartItemsObject.toString();

    }

    /**
     * Builds the Store Connect payload. It is like getSales but adds SalesTotalQuantity to the
     * sale and a Module value of 2, and has no StoreName.
     */
    public String getSales_Local()
    {
        JSONObject cartItemsObject = new JSONObject();
        String storeId = sharedpreferences.getString("StoreId", null);
        String StoreLocationId = sharedpreferences.getString("StoreLocationId", null);
        Log.e("StoreId", "Storeid: " + storeId + " " + StoreLocationId);
        try
        {
            salesObj.put("SalesTotalQuantity", totalQuantity);
            salesObj.put("StoreId", Integer.valueOf(storeId));
            salesObj.put("StoreLocationId", Integer.valueOf(StoreLocationId));
            cartItemsObject.put("Module",2);
            cartItemsObject.put("SalesItem", salesItems);
            cartItemsObject.put("Sale", salesObj);
        }
        catch (JSONException e1)
        {
            e1.printStackTrace();
        }
        return cartItemsObject.toString();

    }
    /**
     * Confirms a printer disconnect. Proceed turns off the device's Bluetooth adapter, which drops
     * the printer link; Cancel changes nothing.
     */
    public void ShowAlertBox(final String status)
    {

        android.support.v7.app.AlertDialog.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.MyDialogTheme);
        }
        else
        {
            builder = new android.support.v7.app.AlertDialog.Builder(this);
        }
        builder.setTitle("Disconnect Printer")
                .setMessage("You are about to disconnect your printer and disable your bluetooth connection")
                .setPositiveButton("Proceed", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (mBluetoothAdapter != null)
                        {
                            mBluetoothAdapter.disable();
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Do Nothing
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();

    }

    //Start Printer Section
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.printer, menu);
        return true;
    }

    /**
     * Home finishes with a back animation. The printer item offers a disconnect when a socket is
     * connected; otherwise it asks to enable Bluetooth or goes to picking a paired device.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;

        if (item.getItemId() == android.R.id.home)
        {
            finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
            result = super.onOptionsItemSelected(item);
        }
        else
        {
            switch (item.getItemId())
            {
                case R.id.printerS:
                    // The adapter is fetched again, so a null here means the device has no
                    // Bluetooth at all.
                    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    // Connected means a live socket to a known device; only then is a disconnect
                    // offered instead of a new pick.
                    if (mBluetoothSocket != null && mBluetoothSocket.isConnected() && mBluetoothDevice != null)
                    {
                        ShowAlertBox("");
                    }
                    else
                    {
                        if (mBluetoothAdapter == null)
                        {
                            Toast.makeText(this, "Cannot scan paired devices, please restart your bluetooth connection", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            if (!mBluetoothAdapter.isEnabled())
                            {
                                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                            }
                            else
                            {
                                ListPairedDevices();
                                Intent connectIntent = new Intent(this, DeviceListActivity.class);
                                startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                            }
                        }
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * A picked device's address arrives as the "DeviceAddress" extra and is connected on a worker
     * thread. A successful enable request goes straight on to device picking.
     */
    public void onActivityResult(int mRequestCode, int mResultCode, Intent mDataIntent)
    {
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent);

        switch (mRequestCode)
        {
            case REQUEST_CONNECT_DEVICE:
                if (mResultCode == Activity.RESULT_OK)
                {
                    Bundle mExtra = mDataIntent.getExtras();
                    mDeviceAddress = mExtra.getString("DeviceAddress");
                    Log.v(TAG, "Coming incoming address " + mDeviceAddress);
                    // The device picker is reached only after a non-null adapter was found, so
                    // mBluetoothAdapter is set here.
                    mBluetoothDevice = mBluetoothAdapter.getRemoteDevice(mDeviceAddress);
                    mBluetoothConnectProgressDialog = ProgressDialog.show(this, "Connecting...", mBluetoothDevice.getName() + " : " + mBluetoothDevice.getAddress(),
                            true, false);
                    new Thread(this).start();
                }

                break;
            case REQUEST_ENABLE_BT:
                if (mResultCode == Activity.RESULT_OK)
                {
                    ListPairedDevices();
                    Intent connectIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(connectIntent, REQUEST_CONNECT_DEVICE);
                }
                else
                {
                    Toast.makeText(this, "Error enabling bluetooth connection", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only logs each bonded device's name and address; an empty set logs nothing.
     * DeviceListActivity does the actual choosing.
     */
    private void ListPairedDevices()
    {
        Set<BluetoothDevice> mPairedDevices = mBluetoothAdapter.getBondedDevices();
        if (mPairedDevices.size() > 0)
        {
            for (BluetoothDevice mDevice : mPairedDevices)
            {
                Log.v(TAG, "PairedDevices: " + mDevice.getName() + "  " + mDevice.getAddress());
            }
        }
    }

    /**
     * Runs on a worker thread from onCreate or onActivityResult. It opens an RFCOMM socket to
     * mBluetoothDevice and reports success through mHandler. On any failure it dismisses the
     * progress dialog and toasts on the UI thread, then closes the socket.
     */
    public void run()
    {
        try
        {
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(applicationUUID);
            // Discovery is cancelled before connecting because an ongoing discovery slows or
            // disturbs a Bluetooth connection.
            mBluetoothAdapter.cancelDiscovery();
            if (!mBluetoothSocket.isConnected())
            {
                // connect blocks until the link is made or fails with an exception.
                mBluetoothSocket.connect();
            }
            // Views must be updated on the UI thread, so success is posted to mHandler rather than
            // handled here.
            mHandler.sendEmptyMessage(0);
        }
        catch (Exception eConnectException)
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mBluetoothConnectProgressDialog.dismiss();
                    Toast.makeText(QuickSale.this, "Unable to connect to this printer", Toast.LENGTH_SHORT).show();
                }
            });
            Log.d(TAG, "CouldNotConnectToSocket", eConnectException);
            closeSocket(mBluetoothSocket);
        }
    }

    /**
     * Closes the socket if there is one. A null socket or a close failure is only logged.
     */
    private void closeSocket(BluetoothSocket nOpenSocket)
    {
        try
        {
            if (nOpenSocket != null)
            {
                nOpenSocket.close();
                Log.d(TAG, "SocketClosed");
            }
            else
            {
                Log.d(TAG, "SocketClosed Before");
            }
        }
        catch (IOException ex)
        {
            Log.d(TAG, "CouldNotCloseSocket");
        }
    }

    /**
     * Created while the activity is built on the main thread, so it handles messages there. On a
     * connection it dismisses the progress dialog, resets Show_Prompt and saves a newly picked
     * address.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            mBluetoothConnectProgressDialog.dismiss();
            Toast.makeText(QuickSale.this, "Printer Connected", Toast.LENGTH_SHORT).show();
            editor.putBoolean("Show_Prompt", false);
            if (mDeviceAddress != null)
            {
                editor.putString("Device_Address", mDeviceAddress);
            }
            editor.commit();
        }
    };

    /**
     * Puts value into a 4-byte big-endian buffer and returns the last, lowest-order byte, e.g. 29
     * gives 0x00 0x00 0x00 0x1D and returns 29. All four bytes are printed to standard output on
     * the way.
     */
    public static byte intToByte(int value)
    {
        byte[] b = ByteBuffer.allocate(4).putInt(value).array();

        for (int k = 0; k < b.length; k++)
        {
            System.out.println("Dana  [" + k + "] = " + "0x" + UnicodeFormatter.byteToHex(b[k]));
        }
        return b[3];
    }

    //Method which prints the bill
    public void printReciept()
    {
        // Prints only over a connected socket. The text and control bytes are sent from a new
        // thread so the write does not block the UI. Without a connection it just shows a toast.
        if (mBluetoothSocket != null && mBluetoothSocket.isConnected())
        {
            Thread t = new Thread()
            {
                public void run()
                {
                    try
                    {
                        OutputStream os = mBluetoothSocket.getOutputStream();
                        // The receipt reads Billinfo, Billitems and Billings as fulfilOrder left
                        // them, so it must be called after fulfilOrder has built them.
                        String BILL = Billinfo;

                        BILL = BILL + "-------------------------------\n";
                        BILL += String.format("Product Name");
                        BILL += "\n";
                        // Column titles use the same widths as each item line: 4 left-aligned,
                        // then 10 and 10 right-aligned.
                        BILL += String.format("%1$-4s %2$10s %3$10s", "Qty", "Rate", "Total");
                        BILL += "\n";
                        BILL = BILL + "-------------------------------";
                        BILL += "\n " + Billitems;
                        BILL = BILL + "\n-------------------------------";
                        BILL += "\n\n";
                        BILL += Billings;
                        BILL = BILL + "-------------------------------\n";
                        BILL += "\n";
                        BILL += "Thank you for Choosing Us";
                        BILL += "\n";
                        BILL += "Powered by SIMI";
                        BILL += "\n\n";


                        // The text goes out in the platform's default charset, followed by two
                        // blank lines before the control bytes.
                        os.write((BILL + "\n\n").getBytes());
                        // Each value below is sent as a single byte through intToByte.
                        int gs = 29;
                        os.write(intToByte(gs));
                        int h = 104;
                        os.write(intToByte(h));
                        int n = 162;
                        os.write(intToByte(n));

                        //Width
                        int gs_width = 29;
                        os.write(intToByte(gs_width));
                        int w = 119;
                        os.write(intToByte(w));
                        int n_width = 2;
                        os.write(intToByte(n_width));
                    }
                    catch (Exception e)
                    {
                        // Write failures are logged only; the sale has already been recorded by
                        // then.
                        Log.e("QuickSale", "Exe ", e);
                    }
                }
            };
            t.start();
        }
        else
        {
            Toast.makeText(this, "Unable to print reciept \nPrinter was not connected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Closes the printer socket when the screen goes away; close errors are logged only.
     */
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            if (mBluetoothSocket != null)
            {
                mBluetoothSocket.close();
            }
        }
        catch (Exception e)
        {
            Log.e("Tag", "Exe ", e);
        }
    }

    /**
     * Replaces the default back handling: it closes the printer socket, reports RESULT_CANCELED to
     * the caller and finishes.
     */
    public void onBackPressed()
    {
        try
        {
            if (mBluetoothSocket != null)
            {
                mBluetoothSocket.close();
            }
        }
        catch (Exception e)
        {
            Log.e("Tag", "Exe ", e);
        }

        setResult(RESULT_CANCELED);
        finish();
    }
    //End Printer Section

}
