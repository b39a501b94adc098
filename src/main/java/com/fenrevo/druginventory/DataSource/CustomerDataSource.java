package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevo.druginventory.Model.Customer;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the Customer table: the customers kept on this device.
 */
public class CustomerDataSource {

    public static String TBL_CUSTOMER = "Customer";
    public static String COL_CUSTOMER_ID = "_id";
    public static String COL_NAME = "name";
    public static String COL_EMAIL = "email";
    public static String COL_PHONE = "phone";
    public static String COL_ADDRESS = "address";

    private SQLiteDatabase database;
    private MySqLiteHelper dbHelper;

    public static final String CUSTOMER_CREATE = "create table " + TBL_CUSTOMER + "(" + COL_CUSTOMER_ID + " integer primary key autoincrement,"
            + COL_NAME + " text," + COL_EMAIL + " text," + COL_PHONE + " text," + COL_ADDRESS + " text)";

    /**
     * cursorToCustomer reads by these positions.
     */
    String[] allColumns = {COL_CUSTOMER_ID, COL_NAME, COL_EMAIL, COL_PHONE};

    public CustomerDataSource(Context context) {
        dbHelper = MySqLiteHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Returns the new local id, or -1 when the insert fails. The address may be null.
     */
    public long createCustomer(String name, String email, String phone, String address) {
        ContentValues values = new ContentValues();
        values.put(COL_NAME, name);
        values.put(COL_EMAIL, email);
        values.put(COL_PHONE, phone);
        values.put(COL_ADDRESS, address);
        return database.insert(TBL_CUSTOMER, null, values);
    }

    /**
     * Every customer in the order they were added, so the newest is last.
     */
    public List<Customer> getAllCustomer() {
        List<Customer> customers = new ArrayList<>();
        Cursor cur = database.query(TBL_CUSTOMER, allColumns, null, null, null, null, COL_CUSTOMER_ID + " ASC");
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            customers.add(cursorToCustomer(cur));
            cur.moveToNext();
        }
        cur.close();
        return customers;
    }

    /**
     * True only if a customer with this local _id was removed.
     */
    public boolean deleteEntry(long row) {
        return database.delete(TBL_CUSTOMER, COL_CUSTOMER_ID + "=?", new String[]{String.valueOf(row)}) > 0;
    }

    private Customer cursorToCustomer(Cursor cursor) {
        Customer customer = new Customer();
        customer.customerId = cursor.getInt(0);
        customer.name = cursor.getString(1);
        customer.email = cursor.getString(2);
        customer.phone = cursor.getString(3);
        return customer;
    }
}
