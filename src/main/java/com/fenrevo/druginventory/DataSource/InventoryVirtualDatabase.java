/*
 * Keeps a throwaway SQLite full-text (fts3) copy of the inventory, joined with product names, so
 * stock can be found by a prefix of the product name. Rows come from InventoryDataSource and
 * Utilities.getProductById and are written through addInventory. That happens first when onCreate
 * builds the table, and again on each getWordMatches call, which clears the table, refills it and
 * then runs the MATCH query. Every write goes through the mDatabase handle, and the constructor
 * empties the table each time the helper is built.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.Model.Product;

import java.util.List;

public class InventoryVirtualDatabase extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "VINVENTRY";
    private static final String FTS_VIRTUAL_TABLE = "FTS";
    public static String BATCHNAME = "BATCHNAME";

    /**
     * Raising this number makes onUpgrade drop and rebuild the search table on the next open.
     */
    private static final int DATABASE_VERSION = 3; // internal database version

    private final Context mContext;
    /**
     * Every insert and delete here uses this handle, while query reads through
     * getReadableDatabase.
     */
    private SQLiteDatabase mDatabase;

    /**
     * FTS = Full Text Search virtual table holding the inventory entries
     * together with their product names.
     */
    private static final String INVENTORY_ID = "ID";
    private static final String SELLING_PRICE = "SELLINGPRICE";
    private static final String COSTPRICE = "COSTPRICE";
    private static final String QUANTITY = "QUANTITY";
    private static final String PRODUCTNAME = "PRODUCTNAME";
    private static final String PRODUCTID = "PRODUCTID";
    private static final String PACKAGETYPE = "PACKAGETYPE";
    private static final String REORDERLEVEL = "REORDERLEVEL";
    /**
     * FTS3 columns carry no types, and addInventory writes by column name, so this column order
     * only affects what a null column list returns.
     */
    private static final String FTS_TABLE_CREATE =
            "CREATE VIRTUAL TABLE " + FTS_VIRTUAL_TABLE +
                    " USING fts3 (" + INVENTORY_ID + "," + PRODUCTNAME + "," + COSTPRICE + "," + QUANTITY + "," + SELLING_PRICE + "," + PRODUCTID + "," + PACKAGETYPE + "," + REORDERLEVEL + "," + BATCHNAME + ")";


    public InventoryVirtualDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        // Opening here may run onCreate or onUpgrade first, so the table is always empty once the
        // constructor returns.
        mDatabase = this.getWritableDatabase();
        mDatabase.delete(FTS_VIRTUAL_TABLE, null, null);
    }

    public void deleteAllInventorys() {

    }

    /**
     * Returns a cursor on rows whose product name has a term starting with query, sorted by name,
     * or null when nothing matches; the caller must close a non-null cursor. For example, query
     * "amox" becomes "amox*" and matches a row named "Amoxicillin 500mg".
     */
    public Cursor getWordMatches(String query) {
        Log.d("Point of adding songs", "any loading new ");
        InventoryDataSource inventoryDataSource = new InventoryDataSource(mContext);
        List<Inventory> inventories = inventoryDataSource.getAllInventory();
        // Each search refills the table from the current inventory.
        mDatabase.delete(FTS_VIRTUAL_TABLE, null, null);

        // Each entry costs one product lookup, so the rebuild grows with the size of the
        // inventory.
        for (Inventory inventory : inventories) {
            Product product = Utilities.getProductById(mContext, String.valueOf(inventory.getProductId()));

            addInventory(inventory.getInventoryId(), inventory.getSellingPrice(), inventory.getCostPrice(), inventory.getQuantity(), product.name, inventory.getProductId(), inventory.packetType, inventory.reorderLevel, inventory.getBatchName());
        }
        String selection = PRODUCTNAME + " MATCH ?";
        // The trailing asterisk turns the term into an FTS prefix match, and passing it as a bound
        // argument keeps the user's text out of the SQL string.
        String[] selectionArgs = new String[]{query + "*"};
        return query(selection, selectionArgs, null);
    }


    /**
     * Returns the cursor already on its first row, or null when there are no rows, so callers need
     * no separate empty check; a null columns array selects every column.
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
        Cursor cursor = null;
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(FTS_VIRTUAL_TABLE);

        String sortOrder = PRODUCTNAME + " ASC";

        cursor = builder.query(this.getReadableDatabase(), columns, selection, selectionArgs, null, null, sortOrder);
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Assigned before loading because addInventory writes through mDatabase while the
        // constructor's getWritableDatabase call has not yet returned.
        mDatabase = db;
        mDatabase.execSQL(FTS_TABLE_CREATE);
        loadDictionary();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The table only mirrors the source inventory and is refilled on search, so dropping it
        // loses nothing.
        db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);
        onCreate(db);
    }

    /**
     * Loads the database table with the inventory entries
     */
    private void loadDictionary() {
        // Loading runs on the thread that creates the table, so it ends before the constructor's
        // delete. Failures are rethrown unchecked to the caller.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d("dico", "dictionary ");
                    loadInventory();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).run();
    }

    /**
     * Same fill loop as getWordMatches but without clearing first, since it runs right after the
     * table is created.
     */
    private void loadInventory() {

        Log.d("Point of adding songs", "any loading new ");
        InventoryDataSource inventoryDataSource = new InventoryDataSource(mContext);
        List<Inventory> inventories = inventoryDataSource.getAllInventory();

        for (Inventory inventory : inventories) {
            Product product = Utilities.getProductById(mContext, String.valueOf(inventory.getProductId()));

            addInventory(inventory.getInventoryId(), inventory.getSellingPrice(), inventory.getCostPrice(), inventory.getQuantity(), product.name, inventory.getProductId(), inventory.packetType, inventory.reorderLevel, inventory.getBatchName());
        }
    }

    /**
     * Add an inventory entry to the search table.
     *
     * @return rowId or -1 if failed
     */
    public long addInventory(int inventoryId, String sellingPrice, String costPrice, int quantity, String productName, int productId, int packetType, String reorderLevel, String batchName) {
        // quantity, productId and packetType are stored as integers and the rest as strings; the
        // return value is the new rowid, or -1 if the insert fails.
        ContentValues initialValues = new ContentValues();
        initialValues.put(INVENTORY_ID, inventoryId);
        initialValues.put(PRODUCTNAME, productName);
        initialValues.put(SELLING_PRICE, sellingPrice);
        initialValues.put(COSTPRICE, costPrice);
        initialValues.put(QUANTITY, quantity);
        initialValues.put(PRODUCTID, productId);
        initialValues.put(PACKAGETYPE, packetType);
        initialValues.put(REORDERLEVEL, reorderLevel);
        initialValues.put(BATCHNAME, batchName);

        return mDatabase.insert(FTS_VIRTUAL_TABLE, null, initialValues);
    }

}
