/*
 * Stores orders as Sale objects in order_table of the shared MySqLiteHelper database, while the
 * lines of each order are kept by OrderItemDatabase. createOrder inserts one Sale, getAllOrders
 * returns them with the newest id first, and saleDuplicated checks for an existing invoice number.
 * Reads select allColumns, which cursorToSale maps by index.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevo.druginventory.Model.Sale;

import java.util.ArrayList;
import java.util.List;

public class OrdersDataSource {

    public static String TBL_ORDER = "order_table";

    public static String COL_SALE_ID = "order_id";
    public static String COL_TOTALQUANTITY = "ordertotalQuantity";
    public static String COL_ISSYNCHRONISE = "orderisSynchronise";
    public static String COL_INVOICENO = "orderinvoiceNo";
    public static String COL_TOTALAMOUNT = "ordertotalAmount";
    public static String COL_DATECREATED = "orderdateCreated";
    public static String COL_CUSTOMER_ID = "ordercustomerId";
    public static String COL_SERVER_SALE_ID = "orderserverSalesId";
    public static String COL_CREATED_ONLINE = "ordercreated_online";

    /**
     * The server sale id and created_online columns are integers, while total amount and customer
     * id are kept as text.
     */
    public static final String ORDER_CREATE = "create table " + TBL_ORDER + "(" +
            COL_SALE_ID + " integer primary key autoincrement," + COL_TOTALQUANTITY +
            " integer," + COL_ISSYNCHRONISE + " integer," + COL_INVOICENO + " text," +
            COL_TOTALAMOUNT +" text," + COL_DATECREATED + " text," + COL_CUSTOMER_ID + " text,"
            + COL_SERVER_SALE_ID + " integer," + COL_CREATED_ONLINE + " integer)";


    private SQLiteDatabase database;
    private MySqLiteHelper dbHelper;

    String[] allColumns = {COL_SALE_ID, COL_TOTALQUANTITY, COL_ISSYNCHRONISE,
            COL_INVOICENO,COL_TOTALAMOUNT,COL_DATECREATED,COL_CUSTOMER_ID,COL_SERVER_SALE_ID,COL_CREATED_ONLINE};

    public OrdersDataSource(Context context) {
        dbHelper = MySqLiteHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();

    }

    /**
     * The local order_id is assigned by autoincrement; returns it, or -1 if the insert fails.
     */
    public long createOrder(Sale sale) {
        ContentValues values = new ContentValues();
        values.put(COL_TOTALQUANTITY, sale.totalQuantity);
        values.put(COL_ISSYNCHRONISE, sale.isSynchronise);
        values.put(COL_INVOICENO, sale.invoiceNo);
        values.put(COL_TOTALAMOUNT, sale.totalAmount);
        values.put(COL_DATECREATED, sale.dateCreated);
        values.put(COL_CUSTOMER_ID, sale.customerId);
        values.put(COL_SERVER_SALE_ID, sale.saleServerId);
        values.put(COL_CREATED_ONLINE, sale.created_online);
        return database.insert(TBL_ORDER, null, values);
    }

    public List<Sale> getAllOrders() {
        List<Sale> sales = new ArrayList<>();

        // Sorting by order_id DESC puts the most recently inserted order first, for example ids 3,
        // 2, 1.
        Cursor cursor = database.query(TBL_ORDER, allColumns, null, null, null, null, COL_SALE_ID +" DESC");
        cursor.moveToFirst();

        while (!cursor.isAfterLast()) {
            Sale sale = cursorToSale(cursor);
            sales.add(sale);
            cursor.moveToNext();
        }

        cursor.close();
        return sales;
    }

    public void deleteAllOrders() {
        database.delete(TBL_ORDER, null, null);
    }

    public boolean deleteEntry(long row) {
        // True only if a row with that order_id was removed.
        return database.delete(TBL_ORDER, COL_SALE_ID + "=" + row, null) > 0;
    }

    public boolean saleDuplicated(String invoiceNo) {
        // An exact invoice-number match on any stored order counts as a duplicate; the cursor is
        // closed either way.
        Cursor cursor = database.query(TBL_ORDER, allColumns, COL_INVOICENO + "=?", new String[]{invoiceNo}, null, null, null);

        if (cursor == null || cursor.getCount() <= 0) {
            //sale not duplicated
            if (cursor != null) cursor.close();
            return false;

        }

        cursor.close();
        return true;

    }


    /**
     * Reads by index in allColumns order, so adding a column means extending both the array and
     * this method.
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
        return sale;
    }
}
