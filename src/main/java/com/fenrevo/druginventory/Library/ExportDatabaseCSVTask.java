/*
 * Writes a list of inventory rows or sales to a timestamped CSV file on external storage in the
 * background, then offers the file through a share chooser. The constructor stores one list in
 * both typed fields, and the name passed in picks which field is read. "Inventory" and "Sales"
 * each choose a column format, and any other name produces a file with no rows. doInBackground
 * returns an empty string on success or the exception text on failure, and onPostExecute uses that
 * to pick its message.
 */
package com.fenrevo.druginventory.Library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.Model.SaleItem;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ExportDatabaseCSVTask extends AsyncTask<String, String, String> {
    List<Inventory> inventories;
    List<Sale> sales;
    Context context;
    String dataName;
    File exportDir, file;
    String path;


    /**
     * The raw List is assigned to both fields unchecked and only the field matching name is
     * iterated, so its elements must be Inventory for "Inventory" and Sale for "Sales", or the
     * loop throws ClassCastException.
     */
    public ExportDatabaseCSVTask(Context context, List data, String name) {
        this.context = context;
        inventories = data;
        sales = data;
        dataName = name;
    }

    @Override
    protected void onPreExecute() {


    }

    @Override
    protected String doInBackground(String... args) {
        // The export goes under SIMI/<name>/ in external storage; if the directory cannot be made,
        // createNewFile throws IOException and the task returns the failure text.
        exportDir = new File(Environment.getExternalStorageDirectory(), "/SIMI/" + dataName + "/");
        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }
        path = Environment.getExternalStorageDirectory().getPath();
        // KK is the 0-11 hour, so noon is written as 00 followed by PM. Two exports within the
        // same minute get the same name; createNewFile then leaves the existing file, and
        // FileWriter overwrites it.
        String date = new SimpleDateFormat("_dd_MM_yyyy_KK_mm_a").format(new Date());

        file = new File(exportDir, dataName+""+date+".csv");
        try {
            file.createNewFile();
            CSVWriter csvWrite = new CSVWriter(new FileWriter(file));

            if (dataName.equals("Inventory")) {
                String[] header = {"Product", "Quantity", "Cost Price", "Selling Price", "Reordering Level", "Type"};
                csvWrite.writeNext(header);

                for (Inventory selectedInventory : inventories) {
                    String packetType = Utilities.getPacketType(selectedInventory.packetType);
                    Product product = Utilities.getProductById(context, String.valueOf(selectedInventory.productId));
                    // The cells follow the header order, and the product name is looked up by the
                    // row's productId.
                    String[] row = {product.name, String.valueOf(selectedInventory.quantity),
                            selectedInventory.costPrice, selectedInventory.sellingPrice, String.valueOf(selectedInventory.reorderLevel),
                            packetType};
                    csvWrite.writeNext(row);

                }


            }else if(dataName.equals("Sales")) {
                String[] header = {"Date", "Invoice Number", "Total Quantity", "Total Amount","Buyer","Products"};
                csvWrite.writeNext(header);

                SaleItemDataSource saleItemDataSource  = new SaleItemDataSource(context);
                new InventoryDataSource(context);

                for (Sale selected : sales){
                    ArrayList<String > productNames = new ArrayList<>();
                   // Each sale's item names are fetched by saleId and written into one cell
                   // through List.toString, for example [A, B].
                   List<SaleItem>  saleItems = saleItemDataSource.getSaleItemsById(selected.saleId);
                    for (SaleItem s: saleItems){
                        Log.d("name", "name: " + s.getName());
                        productNames.add(s.getName());
                    }
                    String customername;
                    // The Buyer column holds the customer id; a null id is replaced by fallback
                    // text.
                    if (selected.getCustomerId() != null){
                        customername = selected.getCustomerId();
                    }else {
                        customername = "No Available";
                    }
                    String[] row = {String.valueOf(selected.dateCreated), String.valueOf(selected.invoiceNo),
                            String.valueOf(selected.totalQuantity), selected.totalAmount,customername,productNames.toString()};
                    csvWrite.writeNext(row);
                }


            }

            // close flushes the buffered rows to the file.
            csvWrite.close();

        } catch (IOException e) {
            Log.e("MainActivity", e.getMessage(), e);
            return e.toString();
        }

        // The empty string means the file was written; a caught IOException returns its text.
        return "";
    }

    @Override
    @SuppressLint("NewApi")
    protected void onPostExecute(String result) {
        if (result.isEmpty()) {
            Toast.makeText(context, "Export successful! \n Path: " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
            // Any exception while building the share intent or starting the chooser is swallowed,
            // so the success toast still shows and nothing else happens.
            try {

                Intent intentShareFile = new Intent(Intent.ACTION_SEND);
                File fileWithinMyDir = new File(file.getAbsolutePath());

                if (fileWithinMyDir.exists()) {
                    intentShareFile.setType("application/csv");
                    intentShareFile.putExtra(Intent.EXTRA_STREAM,
                            Uri.parse("file://" + file.getAbsolutePath()));
                    Log.d("name", "file:/" + file.getAbsolutePath());

                    intentShareFile.putExtra(Intent.EXTRA_SUBJECT,
                            "Sharing File...");
                    intentShareFile.putExtra(Intent.EXTRA_TEXT, "Sharing File...");

                    context.startActivity(Intent.createChooser(intentShareFile, "Share File"));
                }
            } catch (Exception e) {

            }
        } else {
            Toast.makeText(context, "Export failed!", Toast.LENGTH_SHORT).show();
        }
    }
}
