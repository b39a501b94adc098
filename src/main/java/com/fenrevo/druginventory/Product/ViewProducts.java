/*
 * Shows the store's products in a sorted, divided RecyclerView, with an autocomplete box for
 * finding a product by name; both views read one shared list. onCreate reads the store and account
 * settings from shared preferences, wires the adapters and an add button, then starts loadProducts
 * on a worker thread. Picking a suggestion opens the edit screen, but only for account type "1". A
 * barcode scan runs after camera permission request code 2 is granted and looks the product up by
 * the scanned raw value.
 */
package com.fenrevo.druginventory.Product;

import android.app.AlertDialog;
import android.content.Context;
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
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScanner;
import com.edwardvanraak.materialbarcodescanner.MaterialBarcodeScannerBuilder;
import com.fenrevo.druginventory.Adapter.ProductAdapter;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.R;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewProducts extends AppCompatActivity {
    RecyclerView listViewProduct;
    TextView prodctCount,txtloading;
    SharedPreferences prefs;
    AutoCompleteTextView edtProduct;
    ArrayAdapter<Product> adapter;
    String StoreLocationId,storeId;
    List<Product> listProduct;
    ProductAdapter productAdapter;
    /**
     * Bundle key under which onSaveInstanceState stores barcodeResult.
     */
    public static final String BARCODE_KEY = "BARCODE";
    private Barcode barcodeResult;
    LinearLayoutManager mLayoutManager;
    ProgressBar progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_list);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

       listViewProduct = (RecyclerView) findViewById(R.id.listViewProduct);
        prefs = getSharedPreferences(Constant.PREFERENCE_NAME, MODE_PRIVATE);
       storeId = prefs.getString("StoreId", null);
       StoreLocationId = prefs.getString("StoreLocationId", null);
         prodctCount = (TextView) findViewById(R.id.prodctCount);
        txtloading = (TextView) findViewById(R.id.txtloading);

       listProduct = new ArrayList<Product>();
       // The adapter is handed listProduct itself, the same object the ArrayAdapter below
       // receives, so refilling that list and notifying updates both views.
       productAdapter = new ProductAdapter(listProduct,ViewProducts.this,ViewProducts.this);
       // With stable ids, RecyclerView expects the adapter's getItemId to return a fixed, unique
       // id for each product.
       productAdapter.setHasStableIds(true);
       listViewProduct.setAdapter(productAdapter);
        mLayoutManager = new LinearLayoutManager(ViewProducts.this);
        listViewProduct.setLayoutManager(mLayoutManager);
        // Tells RecyclerView that its own size does not depend on how many products the adapter
        // holds.
        listViewProduct.setHasFixedSize(true);

        RecyclerView.ItemAnimator animator = listViewProduct.getItemAnimator();

        // Turns off change animations so rows rebound after notifyDataSetChanged are not
        // cross-faded.
        if (animator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);
        }

        // The divider follows the layout manager's orientation, which is vertical by default.
        RecyclerView.ItemDecoration itemDecoration = new DividerItemDecoration(listViewProduct.getContext(), mLayoutManager.getOrientation());
        listViewProduct.addItemDecoration(itemDecoration);


        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);



        String AccountType = prefs.getString("AccountType", null);
        // Account type "2" hides the add button; any other value shows it. The value is read once
        // here, so a later change shows only when the screen is recreated.
        if(AccountType.equals("2")) {
            fab.setVisibility(View.GONE);
        }
        else{
            fab.setVisibility(View.VISIBLE);

        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utilities.StartActivity(ViewProducts.this,AddProduct.class);
                // Finishing here keeps this list off the back stack while the add screen is open.
                finish();
            }
        });
        // ArrayAdapter shows and filters suggestions by each Product's toString.
        adapter= new ArrayAdapter<Product>(this,android.R.layout.simple_dropdown_item_1line,listProduct);
        edtProduct = (AutoCompleteTextView) findViewById(R.id.edtProduct);

        edtProduct.setAdapter(adapter);
        edtProduct.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                              @Override
                                              public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                                  // The chosen item comes from the filtered
                                                  // suggestions, so the product is fetched again by
                                                  // its id before the edit screen gets that id.
                                                  Product selected = (Product) adapterView.getItemAtPosition(i);
                                                  Product product = Utilities.getProductById(ViewProducts.this, String.valueOf(selected.productId));
                                                  // hide keyboard...
                                                  InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                                  // Hides the keyboard and empties the box, so no old
                                                  // query is left behind.
                                                  imm.hideSoftInputFromWindow(edtProduct.getWindowToken(), 0);
                                                  edtProduct.setText("");

                                                  String AccountType = prefs.getString("AccountType", null);
                                                  // Only account type "1" may edit; any other type
                                                  // sees a toast and stays here.
                                                  if(AccountType.equals("1")) {
                                                      Intent intent = new Intent(ViewProducts.this, EditProduct.class);
                                                      // The intent carries the product id as a string
                                                      // under "productid", and this screen finishes after
                                                      // starting it.
                                                      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                      intent.putExtra("productid", String.valueOf(product.productId));
                                                      startActivity(intent);
                                                      overridePendingTransition(R.anim.right_to_left, R.anim.right);
                                                      finish();
                                                  }
                                                  else{
                                                      Toast.makeText(ViewProducts.this,"Sorry, you are not authorized to edit products",Toast.LENGTH_SHORT).show();
                                                  }
                                              }
                                          }

        );



        // Loading runs off the main thread so reading the products does not block the UI.
        new Thread(new Runnable() {
            public void run() {
                loadProducts();
            }
        }).start();

    }


    /**
     * Runs on a worker thread, so the products are read and sorted here, and the list change and
     * all view updates are posted to the UI thread. Both adapters hold this same list object, which
     * is why it is cleared and refilled rather than replaced.
     */
    public void  loadProducts() {
        try {
        final List<Product> listPr = Utilities.getProduct(this);

        // Sorting and the refill happen only when at least one product came back; an empty result
        // takes the else branch and leaves the list untouched.
        if (listProduct != null && listPr.size() > 0) {
            Collections.sort(listPr, new Comparator<Product>() {
                @Override
                public int compare(Product lhs, Product rhs) {
                    // String.compareTo is case-sensitive: "Zinc" sorts before "aspirin" because
                    // uppercase letters come before lowercase ones in char order. For "Zinc",
                    // "Aspirin", "Ibuprofen" the order is Aspirin, Ibuprofen, Zinc.
                    return lhs.name.compareTo(rhs.name);
                }
            });
            runOnUiThread(new Runnable() {
                public void run() {
                    listProduct.clear();
                    listProduct.addAll(listPr);
                    // The count comes from the refilled list, so three products give "3
                    // Product(s)".
                    prodctCount.setText(listProduct.size() + " Product(s)");
                    txtloading.setVisibility(View.GONE);
                    // Both adapters wrap the same list, so each one must be notified or its view
                    // goes stale.
                    productAdapter.notifyDataSetChanged();
                    adapter.notifyDataSetChanged();


                }
            });


        }
        else{
            runOnUiThread(new Runnable() {
                public void run() {
                    // The list was not changed on this path, so the count shows its current size,
                    // 0 on a first load. The loading text is kept visible and replaced with a
                    // no-products message.
                    prodctCount.setText(listProduct.size() + " Product(s)");
                    txtloading.setText("No Product Available \n\n You can request for a bulk upload \nby sending us a mail at \nsupport@mail.example"  );

                }
            });
        }

    } catch (Exception ex) {
    }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The barcode is saved so it survives recreation; it may be null if no scan has set it.
        outState.putParcelable(BARCODE_KEY, barcodeResult);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 2 is handled here; other codes go to the default handling.
        if (requestCode != 2) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // grantResults is empty when the request was interrupted, and only the first result is
        // checked, so a denial or an empty array falls through to the error dialog.
        if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // we have permission, so start scanning
            startScan();
            return;
        }

        // The OK button only dismisses the dialog; no retry is offered.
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

    private void startScan()
    {
        // Builds a scanner on the back camera with autofocus, a beep and a center tracker; results
        // arrive in the listener below.
        MaterialBarcodeScanner materialBarcodeScanner = new MaterialBarcodeScannerBuilder()
                .withActivity(ViewProducts.this)
                .withEnableAutoFocus(true).withBleepEnabled(true).withBackfacingCamera()
                .withCenterTracker()
                .withText("Scanning...")
                .withResultListener(new MaterialBarcodeScanner.OnResultListener() {
                    @Override
                    public void onResult(Barcode barcode) {
                        // Look up the product by the scanned barcode
                        Product product = Utilities.getProduct(ViewProducts.this, barcode.rawValue);

                        // Invalid Scan
                        if (TextUtils.isEmpty(product.getName())) {
                            // An empty product name counts as no match for the raw value and shows
                            // a toast; a match takes no further action in this listener.
                            Toast.makeText(ViewProducts.this, "Unable to get product", Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .build();
        materialBarcodeScanner.startScan();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen with a reverse animation; every other item is reported as
        // handled by returning true without passing it on.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            overridePendingTransition(R.anim.back_in, R.anim.back_out);
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

}
