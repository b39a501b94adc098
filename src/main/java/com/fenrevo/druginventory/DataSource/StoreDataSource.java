/*
 * Stores and reads shop records in the "Store" SQLite table through the shared helper from
 * MySqLiteHelper.getInstance. The constructor opens one writable database and every method reuses
 * it. STORE_CREATE holds the table's DDL for the helper to run, and allColumns fixes the column
 * order that cursorToStore reads by index.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevo.druginventory.Model.Store;

import java.util.ArrayList;
import java.util.List;

public class StoreDataSource {

    // Database fields
    private SQLiteDatabase database;
    private MySqLiteHelper dbHelper;
    public static String TBL_STORE = "Store";
    public static String COL_STORE_ID = "_id";
    public static String COL_ = "";
    public static String COL_NAME = "name";
    public static String COL_ADDRESS = "address";

    /**
     * Row ids come from autoincrement, so createStore never supplies one.
     */
    public static final String STORE_CREATE = "create table " + TBL_STORE + "("
            + COL_STORE_ID + " integer primary key autoincrement,"
            + COL_ + " integer,"
            + COL_NAME + " text,"
            + COL_ADDRESS + " text)";

    /**
     * cursorToStore reads index 0 as the id, 1 as the name and 2 as the address, so any change to
     * this order must be made there too.
     */
    String[] allColumns = { COL_STORE_ID, COL_NAME, COL_ADDRESS};

    public StoreDataSource(Context context) {
        dbHelper = MySqLiteHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }
    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    public long createStore( String name, String address) {
        ContentValues values = new ContentValues();

        values.put(COL_NAME, name);
        values.put(COL_ADDRESS, address);
        
        return database.insert(TBL_STORE, null,
                values);
    }

    public List<Store> getAllStore() {
        List<Store> stores = new ArrayList<Store>();
        Cursor cursor = database.query(TBL_STORE,
                allColumns, null, null, null, null, null);
        // On an empty table moveToFirst leaves the cursor past the last row, so the loop body
        // never runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Store store = cursorToStore(cursor);
            stores.add(store);
            cursor.moveToNext();
        }
        cursor.close();
        return stores;
    }

    public void deleteAllStores() {
        database.delete(TBL_STORE, null, null);
    }

    /**
     * The name is compared exactly under SQLite's default binary comparison, so "Main" and "main"
     * count as different stores.
     */
    public boolean storeDuplicated(String storename) {
        final Cursor cursor =
                database.query(TBL_STORE, allColumns,
                        COL_NAME + "=?",
                        new String[] { storename },
                        null,
                        null,
                        null);

        return cursor != null && cursor.getCount() > 0;

    }

    public Store getStoreById(int store_id) {
        Cursor c = null;
        Store store = null;
        try {
            String id = String.valueOf(store_id);
            c = database.query(TBL_STORE,
                    allColumns,
                    COL_STORE_ID+"=?",
                    new String[] { id },
                    null,
                    null,
                    null);
            // When no row has this id the cursor is empty and reading from it throws. The catch
            // turns that into a null result, so callers must check for null.
            c.moveToPosition(0);
            store = cursorToStore(c);
            c.close();
        } catch (Exception e) {
            store = null;
        }
        return store;
    }
    /**
     * Reads by position rather than by column name, which relies on the query having used
     * allColumns.
     */
    private Store cursorToStore(Cursor cursor) {
        Store store = new Store();
        store.setStoreId(cursor.getInt(0));
        store.setName(cursor.getString(1));
        store.setAddress(cursor.getString(2));
        return store;
    }
}
