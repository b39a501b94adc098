/*
 * Creates the Activity table and reads and writes its rows through the database from
 * MySqLiteHelper. Callers add log entries, list them newest first and change one entry's read
 * state by its local id, with each row mapped to a StoreActivity.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevo.druginventory.Model.StoreActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the Activity table: the store's activity log (sales, stock, products, Virtual
 * Rx requests). read is null, "unread" or "closed"; data holds a Virtual Rx payload.
 */
public class ActivityLogDataSource {

    public static String TBL_ACTIVITY = "Activity";
    public static String COL_ACTIVITY_ID = "_id";
    public static String COL_CATEGORY = "category";
    public static String COL_EVENT = "event";
    public static String COL_DATECREATED = "dateCreated";
    public static String COL_READ = "read";
    public static String COL_DATA = "data";

    private SQLiteDatabase database;
    private MySqLiteHelper dbHelper;

    /**
     * Every column but the id is text, so dates and payloads are stored as the strings callers
     * pass.
     */
    public static final String ACTIVITY_CREATE = "create table " + TBL_ACTIVITY + "(" + COL_ACTIVITY_ID + " integer primary key autoincrement,"
            + COL_CATEGORY + " text," + COL_EVENT + " text," + COL_DATECREATED + " text," + COL_READ + " text,"
            + COL_DATA + " text)";

    /**
     * cursorToActivity reads by these positions.
     */
    String[] allColumns = {COL_ACTIVITY_ID, COL_CATEGORY, COL_EVENT, COL_DATECREATED, COL_READ, COL_DATA};

    public ActivityLogDataSource(Context context) {
        dbHelper = MySqLiteHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    public long createActivity(String category, String event, String dateCreated, String read, String data) {
        ContentValues values = new ContentValues();
        values.put(COL_CATEGORY, category);
        values.put(COL_EVENT, event);
        values.put(COL_DATECREATED, dateCreated);
        values.put(COL_READ, read);
        values.put(COL_DATA, data);
        // insert returns the new row id, or -1 when the row cannot be stored.
        return database.insert(TBL_ACTIVITY, null, values);
    }

    /**
     * Every row, newest first.
     */
    public List<StoreActivity> getAllActivity() {
        List<StoreActivity> items = new ArrayList<>();
        // Autoincrement ids only grow, so sorting by id descending puts the most recently inserted
        // entry first.
        Cursor cur = database.query(TBL_ACTIVITY, allColumns, null, null, null, null, COL_ACTIVITY_ID + " DESC");
        // On an empty table moveToFirst finds no row and isAfterLast is already true, so the loop
        // is skipped and an empty list comes back.
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            items.add(cursorToActivity(cur));
            cur.moveToNext();
        }
        cur.close();
        return items;
    }

    /**
     * Sets a row's read state, e.g. "closed" once its Virtual Rx request was opened. Returns the
     * number of rows changed.
     */
    public long updateRead(int id, String read) {
        ContentValues con = new ContentValues();
        con.put(COL_READ, read);
        // The id goes in as a bound argument; an id with no row changes nothing and returns 0.
        return database.update(TBL_ACTIVITY, con, COL_ACTIVITY_ID + "=?", new String[]{String.valueOf(id)});
    }

    private StoreActivity cursorToActivity(Cursor cursor) {
        StoreActivity activity = new StoreActivity();
        // Index 0 is _id and 5 is data, matching the allColumns order; adding a column means
        // updating both.
        activity.id = cursor.getInt(0);
        activity.category = cursor.getString(1);
        activity.event = cursor.getString(2);
        activity.dateCreated = cursor.getString(3);
        activity.read = cursor.getString(4);
        activity.data = cursor.getString(5);
        return activity;
    }
}
