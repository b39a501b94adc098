/*
 * Keeps the store's users in a local table: createUser adds one row per user, getAllUsers maps
 * every row to a User in insertion order, and the delete methods clear the table or drop a single
 * row by its local id. Ids from the server and the location are held as text beside the local
 * autoincrement id.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevo.druginventory.Model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes the User table (the store's users) in the shared MySqLiteHelper database.
 */
public class UserDataSource {

    public static String TBL_USER = "User";
    public static String COL_USER_ID = "_id";
    public static String COL_NAME = "name";
    public static String COL_EMAIL = "email";
    public static String COL_PHONE = "phone";
    public static String COL_ROLE = "role";
    public static String COL_RIGHTS = "rights";
    public static String COL_LOCATION_ID = "locationId";
    public static String COL_SERVER_ID = "serversideid";

    private SQLiteDatabase database;
    private MySqLiteHelper dbHelper;

    /**
     * Only _id is numeric; rights, locationId and the server id are text columns, which is why
     * createUser and User take them as strings.
     */
    public static final String USER_CREATE = "create table " + TBL_USER + "(" + COL_USER_ID + " integer primary key autoincrement,"
            + COL_NAME + " text," + COL_EMAIL + " text," + COL_PHONE + " text," + COL_ROLE + " text,"
            + COL_RIGHTS + " text," + COL_LOCATION_ID + " text," + COL_SERVER_ID + " text)";

    /**
     * cursorToUser reads by these positions.
     */
    String[] allColumns = {COL_USER_ID, COL_NAME, COL_EMAIL, COL_PHONE, COL_ROLE, COL_RIGHTS,
            COL_LOCATION_ID, COL_SERVER_ID};

    public UserDataSource(Context context) {
        dbHelper = MySqLiteHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * rights is "1" for admin rights and "2" for basic; locationId is the location's server id.
     * Returns the new local id.
     */
    public long createUser(String name, String email, String phone, String role, String rights, String locationId,
                           String server_id) {
        ContentValues values = new ContentValues();
        values.put(COL_NAME, name);
        values.put(COL_EMAIL, email);
        values.put(COL_PHONE, phone);
        values.put(COL_ROLE, role);
        values.put(COL_RIGHTS, rights);
        values.put(COL_LOCATION_ID, locationId);
        values.put(COL_SERVER_ID, server_id);
        // The returned local id, or -1 on failure, is separate from the server id stored in
        // serversideid.
        return database.insert(TBL_USER, null, values);
    }

    /**
     * Every user, in the order they were stored.
     */
    public List<User> getAllUsers() {
        List<User> items = new ArrayList<>();
        // Ordering by _id keeps rows in insertion order, e.g. ids 1, 2, 3 come back in that order.
        Cursor cursor = database.query(TBL_USER, allColumns, null, null, null, null, COL_USER_ID);
        // With no rows moveToFirst fails and isAfterLast is already true, so an empty list is
        // returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            items.add(cursorToUser(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return items;
    }

    public void deleteAllUsers() {
        // Removes every row; because _id is autoincrement, users stored afterwards get new ids
        // rather than reusing the old ones.
        database.delete(TBL_USER, null, null);
    }

    /**
     * True only if a user with this local _id was removed.
     */
    public boolean deleteEntry(long row) {
        return database.delete(TBL_USER, COL_USER_ID + "=?", new String[]{String.valueOf(row)}) > 0;
    }

    private User cursorToUser(Cursor cursor) {
        User user = new User();
        // Indices follow allColumns: 0 is the local id and 7 the server id.
        user.userId = cursor.getInt(0);
        user.name = cursor.getString(1);
        user.email = cursor.getString(2);
        user.phone = cursor.getString(3);
        user.role = cursor.getString(4);
        user.rights = cursor.getString(5);
        user.locationId = cursor.getString(6);
        user.userServerId = cursor.getString(7);
        return user;
    }
}
