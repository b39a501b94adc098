/*
 * Keeps sale line items in a local SaleItem table and converts them to and from SaleItem objects
 * through the shared MySqLiteHelper database. Each row records a saleId and an inventoryId, and
 * getSaleItemsById, deleteEntries and getSaleItemsByInventory filter on those columns. Quantity,
 * discount, tax, server inventory id, package type and sold cost are all stored as text. Unlike in
 * SaleDataSource, allColumns follows the table's column order, and cursorToSaleItem reads those
 * columns by position.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevo.druginventory.Model.SaleItem;

import java.util.ArrayList;
import java.util.List;

public class SaleItemDataSource {
    public static String TBL_SALEITEM = "SaleItem";
    public static String COL_SALEITEM_ID = "_id";
    public static String COL_SALEID = "saleId";
    public static String COL_INVENTORYID = "inventoryId";
    public static String COL_ISSYNCHRONISE = "isSynchronise";
    public static String COL_INVOICENO = "invoiceNo";
    public static String COL_QUANTITY = "quantity";
    public static String COL_DISCOUNT = "discount";
    public static String COL_TAX = "tax";
    public static String COL_SERVER_INVENTORY_ID = "serverInventoryid";
    public static String COL_NAME = "sale_name";
    public static String COL_PACKAGE_TYPE = "package_type";
    public static String COL_SOLD_COST = "sold_cost";
    /**
     * Same order as SALEITEM_CREATE; cursorToSaleItem depends on it, with sold_cost at index 11.
     */
    String[] allColumns =
            {COL_SALEITEM_ID, COL_SALEID,
                    COL_INVENTORYID, COL_ISSYNCHRONISE,
                    COL_INVOICENO, COL_QUANTITY,
                    COL_DISCOUNT, COL_TAX,
                    COL_SERVER_INVENTORY_ID, COL_NAME,
                    COL_PACKAGE_TYPE, COL_SOLD_COST
            };
    /**
     * Quantity is text here, unlike the integer quantity column in the reorder table. Numeric
     * comparison or summing needs parsing first.
     */
    public static final String SALEITEM_CREATE = "create table " + TBL_SALEITEM
            + "(" + COL_SALEITEM_ID + " integer primary key autoincrement,"
            + COL_SALEID + " integer,"
            + COL_INVENTORYID + " integer,"
            + COL_ISSYNCHRONISE + " integer,"
            + COL_INVOICENO + " text,"
            + COL_QUANTITY + " text,"
            + COL_DISCOUNT + " text,"
            + COL_TAX + " text,"
            + COL_SERVER_INVENTORY_ID + " text,"
            + COL_NAME + " text,"
            + COL_PACKAGE_TYPE + " text,"
            + COL_SOLD_COST + " text)";
    private SQLiteDatabase database;
    private MySqLiteHelper dbHelper;

    public SaleItemDataSource(Context context) {
        dbHelper = MySqLiteHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Reads the SaleItem fields directly and returns the new _id, or -1 if the insert fails.
     */
    public long createSaleItem(SaleItem saleitem) {
        ContentValues values = new ContentValues();
        values.put(COL_SALEID, saleitem.saleId);
        values.put(COL_INVENTORYID, saleitem.inventoryId);
        values.put(COL_ISSYNCHRONISE, saleitem.isSynchronise);
        values.put(COL_INVOICENO, saleitem.invoiceNo);
        values.put(COL_QUANTITY, saleitem.quantity);
        values.put(COL_DISCOUNT, saleitem.discount);
        values.put(COL_TAX, saleitem.tax);
        values.put(COL_SERVER_INVENTORY_ID, saleitem.serverInventoryId);
        values.put(COL_NAME, saleitem.name);
        values.put(COL_PACKAGE_TYPE, saleitem.package_type);
        values.put(COL_SOLD_COST, saleitem.sold_cost);
        return database.insert(TBL_SALEITEM, null, values);

    }

    /**
     * Has no ORDER BY, so the order of the rows is unspecified. An empty table yields an empty
     * list.
     */
    public List<SaleItem> getAllSaleItem() {
        List<SaleItem> saleitems = new ArrayList<SaleItem>();
        Cursor cur = database.query(TBL_SALEITEM, allColumns, null, null, null, null, null);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            SaleItem saleitem = cursorToSaleItem(cur);
            saleitems.add(saleitem);
            cur.moveToNext();
        }
        // make sure to close the cursor
        cur.close();
        return saleitems;
    }

    public void deleteAllSaleItems() {
        database.delete(TBL_SALEITEM, null, null);
    }

    /**
     * Removes every line item whose saleId matches and returns true if at least one was deleted.
     */
    public boolean deleteEntries(long saleId) {
        return database.delete(TBL_SALEITEM, COL_SALEID + "=" + saleId, null) > 0;
    }

    /**
     * Returns true when one or more items carry this invoice number. Many items can share one
     * invoice, so a count above 1 also gives true.
     */
    public boolean saleitemDuplicated(String invoice_number) {
        Cursor cursor = database.query(TBL_SALEITEM, allColumns, COL_INVOICENO + "=?",
                new String[]{invoice_number}, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return true;
        } else {
            if (cursor != null) cursor.close();
            return false;
        }
    }

    /**
     * Looks up by the item's own _id. It returns null when no row exists, because cursorToSaleItem
     * throws on the empty cursor and the catch handles it.
     */
    public SaleItem getSaleItemById(int saleItemId) {
        SaleItem saleitem;
        try {
            String saleid = String.valueOf(saleItemId);
            Cursor cur = database.query(TBL_SALEITEM, allColumns, COL_SALEITEM_ID + "=?",
                    new String[]{saleid}, null, null, null);
            cur.moveToPosition(0);
            saleitem = cursorToSaleItem(cur);
            cur.close();

        } catch (Exception e) {
            saleitem = null;
        }

        return saleitem;
    }

    /**
     * Filters on the saleId column, not on _id, and returns every line item of that sale. When
     * there are none the list is empty, never null.
     */
    public List<SaleItem> getSaleItemsById(int saleId) {
        List<SaleItem> saleitems = new ArrayList<SaleItem>();
        String where = COL_SALEID + "=?";
        String[] whereargs = {String.valueOf(saleId)};
        Cursor cur = database.query(TBL_SALEITEM, allColumns, where, whereargs, null, null, null);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            SaleItem saleitem = cursorToSaleItem(cur);
            saleitems.add(saleitem);
            cur.moveToNext();
        }
        // make sure to close the cursor
        cur.close();
        return saleitems;

    }

    /**
     * Collects every line item whose inventoryId equals the argument, across all sales.
     */
    public List<SaleItem> getSaleItemsByInventory(int inventoryid) {
        List<SaleItem> saleitems = new ArrayList<SaleItem>();
        String inventID = String.valueOf(inventoryid);
        String where = COL_INVENTORYID + "=?";
        String[] whereargs = {inventID};
        Cursor cur = database.query(TBL_SALEITEM, allColumns, where, whereargs, null, null, null);
        cur.moveToFirst();

        while (!cur.isAfterLast()) {
            SaleItem saleitem = cursorToSaleItem(cur);
            saleitems.add(saleitem);
            cur.moveToNext();
        }

        cur.close();
        return saleitems;
    }

    /**
     * Integer columns are read with getInt and the rest with getString, so quantity, discount, tax
     * and sold cost reach the model as strings.
     */
    private SaleItem cursorToSaleItem(Cursor cursor) {
        SaleItem saleitem = new SaleItem();

        saleitem.setSaleItemId(cursor.getInt(0));
        saleitem.setSaleId(cursor.getInt(1));
        saleitem.setInventoryId(cursor.getInt(2));
        saleitem.setIsSynchronise(cursor.getInt(3));
        saleitem.setInvoiceNo(cursor.getString(4));
        saleitem.setQuantity(cursor.getString(5));
        saleitem.setDiscount(cursor.getString(6));
        saleitem.setTax(cursor.getString(7));
        saleitem.setServerInventoryId(cursor.getString(8));
        saleitem.setName(cursor.getString(9));
        saleitem.setPackage_type(cursor.getString(10));
        saleitem.setSold_cost(cursor.getString(11));
        return saleitem;


    }

}
