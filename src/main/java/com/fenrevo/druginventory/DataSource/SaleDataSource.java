/*
 * Keeps sale headers in a local Sale table and converts them to and from Sale objects through the
 * shared MySqLiteHelper database. Each row carries a created_online flag: getOfflineCreatedSales
 * filters on it, and updateSale and updateSaleStatus rewrite it. allColumns lists customeremail
 * after created_online and serverSalesId before them, which differs from the table's column order.
 * cursorToSale follows allColumns, not SALE_CREATE.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevo.druginventory.Model.Sale;

import java.util.ArrayList;
import java.util.List;

public class SaleDataSource {
    public static String TBL_SALE = "Sale";
    public static String COL_SALE_ID = "_id";
    public static String COL_TOTALQUANTITY = "totalQuantity";
    public static String COL_ISSYNCHRONISE = "isSynchronise";
    public static String COL_INVOICENO = "invoiceNo";
    public static String COL_TOTALAMOUNT = "totalAmount";
    public static String COL_DATECREATED = "dateCreated";
    public static String COL_CUSTOMER_ID = "customerId";
    public static String COL_CUSTOMER_EMAIL = "customeremail";
    public static String COL_SERVER_SALE_ID = "serverSalesId";
    public static String COL_CREATED_ONLINE = "created_online";
    public static String COL_SOLDBY = "soldby";
    /**
     * This order, not the table's, sets the indexes used in cursorToSale: serverSalesId is 7,
     * created_online is 8 and customeremail is 9.
     */
    String[] allColumns =
            {
                    COL_SALE_ID, COL_TOTALQUANTITY,
                    COL_ISSYNCHRONISE, COL_INVOICENO,
                    COL_TOTALAMOUNT, COL_DATECREATED,
                    COL_CUSTOMER_ID, COL_SERVER_SALE_ID,
                    COL_CREATED_ONLINE, COL_CUSTOMER_EMAIL, COL_SOLDBY
            };
    /**
     * totalAmount and customerId are text columns, so amounts come back as strings and must be
     * parsed before any arithmetic.
     */
    public static final String SALE_CREATE = "create table " + TBL_SALE
            + "(" + COL_SALE_ID + " integer primary key autoincrement,"
            + COL_TOTALQUANTITY + " integer,"
            + COL_ISSYNCHRONISE + " integer,"
            + COL_INVOICENO + " text,"
            + COL_TOTALAMOUNT + " text,"
            + COL_DATECREATED + " text,"
            + COL_CUSTOMER_ID + " text,"
            + COL_SERVER_SALE_ID + " integer,"
            + COL_CREATED_ONLINE + " integer,"
            + COL_CUSTOMER_EMAIL + " text,"
            + COL_SOLDBY + " text)";
    private SQLiteDatabase database;
    private MySqLiteHelper dbHelper;


    public SaleDataSource(Context context) {
        dbHelper = MySqLiteHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Reads the Sale fields directly rather than through getters. It returns the new _id, or -1 if
     * the insert fails.
     */
    public long createSale(Sale sale) {
        ContentValues values = new ContentValues();
        values.put(COL_TOTALQUANTITY, sale.totalQuantity);
        values.put(COL_ISSYNCHRONISE, sale.isSynchronise);
        values.put(COL_INVOICENO, sale.invoiceNo);
        values.put(COL_TOTALAMOUNT, sale.totalAmount);
        values.put(COL_DATECREATED, sale.dateCreated);
        values.put(COL_CUSTOMER_ID, sale.customerId);
        values.put(COL_SERVER_SALE_ID, sale.saleServerId);
        values.put(COL_CREATED_ONLINE, sale.created_online);
        values.put(COL_CUSTOMER_EMAIL, sale.customerEmail);
        values.put(COL_SOLDBY, sale.soldby);
        return database.insert(TBL_SALE, null, values);

    }

    /**
     * Returns the oldest sales first by ascending _id. An empty table gives an empty list, and
     * exceptions are not caught here.
     */
    public List<Sale> getAllSale() {
        List<Sale> sales = new ArrayList<Sale>();
        Cursor cur = database.query(TBL_SALE, allColumns, null, null, null, null, COL_SALE_ID + " ASC");
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            Sale sale = cursorToSale(cur);
            sales.add(sale);
            cur.moveToNext();
        }
        cur.close();
        return sales;
    }

    public void deleteAllSales() {
        database.delete(TBL_SALE, null, null);
    }

    /**
     * Deletes only the header row. Line items stored with this saleId stay until
     * SaleItemDataSource.deleteEntries removes them.
     */
    public boolean deleteEntry(long saleId) {
        return database.delete(TBL_SALE, COL_SALE_ID + "=" + saleId, null) > 0;
    }

    /**
     * Reports whether any sale already has this invoice number. The cursor is closed on both the
     * true and the false path.
     */
    public boolean saleDuplicated(String invoice_number) {
        Cursor cursor = database.query(TBL_SALE, allColumns, COL_INVOICENO + "=?",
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
     * Takes the id as a string and binds it as a query argument. A missing row makes cursorToSale
     * throw, which is caught and returned as null.
     */
    public Sale getSaleById(String saleid) {
        Sale sale;
        try {
            Cursor cur = database.query(TBL_SALE, allColumns, COL_SALE_ID + "=?",
                    new String[]{saleid}, null, null, null);
            cur.moveToPosition(0);
            sale = cursorToSale(cur);
            cur.close();

        } catch (Exception e) {
            sale = null;
        }

        return sale;
    }

    /**
     * Returns the sales whose created_online equals the given value; for example, passing 0
     * returns every row stored with 0. There is no ORDER BY, so callers should not rely on the
     * order of the rows.
     */
    public List<Sale> getOfflineCreatedSales(int created) {
        List<Sale> sales = new ArrayList<Sale>();
        String st = String.valueOf(created);
        String where = COL_CREATED_ONLINE + "=?";
        String[] whereargs = {st};
        Cursor cur = database.query(TBL_SALE, allColumns, where, whereargs, null, null, null);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            Sale sale = cursorToSale(cur);
            sales.add(sale);
            cur.moveToNext();
        }
        // make sure to close the cursor
        cur.close();
        return sales;

    }

    /**
     * Indexes follow allColumns: 9 is customeremail and 10 is soldby.
     */
    private Sale cursorToSale(Cursor cursor) {
        Sale sale = new Sale();
        sale.setSaleId(cursor.getInt(0));
        sale.setTotalQuantity(cursor.getInt(1));
        sale.setIsSynchronise(cursor.getInt(2));
        sale.setInvoiceNo(cursor.getString(3));
        sale.setTotalAmount(cursor.getString(4));
        sale.setDateCreated(cursor.getString(5));
        sale.setCustomerId(cursor.getString(6));
        sale.setSaleServerId(cursor.getInt(7));
        sale.setCreated_online(cursor.getInt(8));
        sale.setCustomerEmail(cursor.getString(9));
        sale.setSoldby(cursor.getString(10));
        return sale;
    }

    /**
     * Rewrites the invoice number, the total amount and the created_online flag in one update. It
     * returns the number of rows changed, which is 0 for an unknown id.
     */
    public long updateSale(String invoice_no, String totalAmount, int created_online, long saleid) {
        ContentValues con = new ContentValues();
        con.put(COL_INVOICENO, invoice_no);
        con.put(COL_TOTALAMOUNT, totalAmount);
        con.put(COL_CREATED_ONLINE, created_online);
        return database.update(TBL_SALE, con, COL_SALE_ID + " ='" + saleid + "'", null);

    }

    /**
     * Changes only the created_online flag, leaving the invoice number and amount as they are.
     */
    public long updateSaleStatus(int created_online, long saleid) {
        ContentValues con = new ContentValues();
        con.put(COL_CREATED_ONLINE, created_online);
        return database.update(TBL_SALE, con, COL_SALE_ID + " ='" + saleid + "'", null);

    }

}
