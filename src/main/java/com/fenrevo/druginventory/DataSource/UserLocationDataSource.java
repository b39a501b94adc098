/*
 * Links users to locations through rows in the "UserLocation" table, using the shared
 * MySqLiteHelper instance and one writable database opened in the constructor. USERLOCATION_CREATE
 * is the table DDL, and createUserLocation adds one link per call. The read methods turn rows into
 * UserLocation objects through cursorToUserLocation, which reads the columns by index.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevo.druginventory.Model.UserLocation;

import java.util.ArrayList;
import java.util.List;

public class UserLocationDataSource {

    // Database fields
    private SQLiteDatabase database;
    private MySqLiteHelper dbHelper;
    public static String TBL_USERLOCATION = "UserLocation";
    public static String COL_USERLOCATION_ID = "_id";
    public static String COL_USERID = "userId";
    public static String COL_LOCATIONID = "locationId";
    public static String COL_ = "";

    public static final String USERLOCATION_CREATE = "create table " + TBL_USERLOCATION + "("
            + COL_USERLOCATION_ID + " integer primary key autoincrement,"
            + COL_USERID + " integer,"
            + COL_LOCATIONID + " integer,"
            + COL_ + " text)";

    /**
     * cursorToUserLocation depends on this order: 0 is the row id, 1 the user id and 2 the
     * location id.
     */
    String[] allColumns = { COL_USERLOCATION_ID, COL_USERID, COL_LOCATIONID};

    public UserLocationDataSource(Context context) {
        dbHelper = MySqLiteHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }
    /**
     * Returns the new row id or -1 on failure. The table has no unique constraint, so the same
     * user and location pair can be stored more than once.
     */
    public long createUserLocation(long userId, int location_id) {
        ContentValues values = new ContentValues();

        values.put(COL_USERID, userId);
        values.put(COL_LOCATIONID, location_id);

        return database.insert(TBL_USERLOCATION, null,
                values);
    }

    public List<UserLocation> getAllUserLocation() {
        List<UserLocation> userlocations = new ArrayList<UserLocation>();
        Cursor cursor = database.query(TBL_USERLOCATION,
                allColumns, null, null, null, null, null);
        // With no rows, moveToFirst leaves the cursor past the end, so the loop is skipped and an
        // empty list comes back.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            UserLocation userlocation = cursorToUserLocation(cursor);
            userlocations.add(userlocation);
            cursor.moveToNext();
        }
        cursor.close();
        return userlocations;
    }

    /**
     * Removes every link row but keeps the table, and AUTOINCREMENT keeps counting from the
     * highest id used before.
     */
    public void deleteAllUserLocations() {
        database.delete(TBL_USERLOCATION, null, null);
    }

    public UserLocation getUserLocationById(int userlocation_id) {
        Cursor c = null;
        UserLocation userlocation = null;
        try {
            String id = String.valueOf(userlocation_id);
            c = database.query(TBL_USERLOCATION,
                    allColumns,
                    COL_USERLOCATION_ID+"=?",
                    new String[] { id },
                    null,
                    null,
                    null);
            // If no row has this id, reading the empty cursor throws and the catch returns null
            // instead.
            c.moveToPosition(0);
            userlocation = cursorToUserLocation(c);
            c.close();
        } catch (Exception e) {
            userlocation = null;
        }
        return userlocation;
    }
    private UserLocation cursorToUserLocation(Cursor cursor) {
        UserLocation userlocation = new UserLocation();
        userlocation.setUserLocationId(cursor.getInt(0));
        userlocation.setUserId(cursor.getInt(1));
        userlocation.setLocationId(cursor.getInt(2));
        return userlocation;
    }
}
