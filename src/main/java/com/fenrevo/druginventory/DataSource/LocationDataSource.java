/*
 * Reads and writes the LocationData table in the shared database from MySqLiteHelper and maps its
 * rows to Location objects. Every read selects allColumns, and cursorToLocation reads the columns
 * by index in that same order, so the two must change together.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevo.druginventory.Model.Location;

import java.util.ArrayList;
import java.util.List;

public class LocationDataSource {


    public static String TBL_LOCATION="LocationData";
    public static String COL_LOCATION_ID="_id";
    public static String COL_="";
    public static String COL_NAME="name";
    public static String COL_ADDRESS="address";
    public static String COL_SERVER_ID="serversideid";

    private SQLiteDatabase database;
    private MySqLiteHelper dbHelper;

    public static final String LOCATION_CREATE="create table "+ TBL_LOCATION+"("+ COL_LOCATION_ID+" integer primary key autoincrement,"+ COL_+" integer,"+
            COL_NAME+" text,"+ COL_ADDRESS+" text,"+ COL_SERVER_ID+" text)";

    /**
     * This order fixes the indexes used in cursorToLocation: 0 is the id, 1 the name, 2 the
     * address and 3 the server id.
     */
    String[] allColumns = { COL_LOCATION_ID,COL_NAME,
            COL_ADDRESS, COL_SERVER_ID};

    public LocationDataSource(Context context)
    {
        dbHelper = MySqLiteHelper.getInstance(context);
        database=dbHelper.getWritableDatabase();

    }

    public long createLocation(String name, String address, String server_id)
    {
        ContentValues values = new ContentValues();
        values.put(COL_NAME,name );
        values.put(COL_ADDRESS, address);
        values.put(COL_SERVER_ID, server_id);
        // Returns the autoincremented _id of the new row, or -1 if the insert fails.
        return database.insert(TBL_LOCATION, null,values);
    }

    public List<Location> getAllLocation()
    {
        List<Location> items;
        // Any exception while reading gives null rather than a partial list, while an empty table
        // gives an empty list.
        try {
            items = new ArrayList<>();
            Cursor cursor = database.query(TBL_LOCATION, allColumns,  null, null, null, null, null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Location location = cursorToLocation(cursor);
                items.add(location);
                cursor.moveToNext();
            }
            // Make sure to close the cursor
            cursor.close();
        } catch (Exception e) {
            items = null;
        }
        return items;
    }

    public void deleteAllLocations()
    {
        database.delete(TBL_LOCATION, null, null);
    }

    public boolean deleteEntry(long row)
    {
        // True only if at least one row with that _id was removed.
        return database.delete(TBL_LOCATION, COL_LOCATION_ID+"="+row,null)>0;
    } 

    public long updateServerId(long id, int serverid){
        ContentValues cv=new ContentValues();
        cv.put(LocationDataSource.COL_SERVER_ID, serverid);
        // Returns the number of rows changed, 0 when no row has that id; the int server id goes
        // into a text column.
        return database.update(LocationDataSource.TBL_LOCATION,cv, "_id ='"+id+"'",null);
    }


    public boolean locationDuplicated(String name){
        // A row counts only when its name equals the argument under SQLite's default
        // case-sensitive comparison.
        Cursor cursor=database.query(TBL_LOCATION,allColumns,COL_NAME+"=?",new String[]{name},null,null,null);

        if(cursor==null || cursor.getCount()<=0){
            //location not duplicated
            return false;

        }

        return true;

    }

    public Location getLocationById(String locationId){

        Location location;
        try {
            String id = String.valueOf(locationId);
            // Matches on the server-side id column, not _id; with no matching row, reading at
            // position 0 throws and the catch returns null.
            Cursor cursor = database.query(TBL_LOCATION, allColumns, COL_SERVER_ID + "=?", new String[]{id}, null, null, null);
            cursor.moveToPosition(0);
            location = cursorToLocation(cursor);
            // Make sure to close the cursor
            cursor.close();

        } catch (Exception e) {
            location = null;
        }
        return location;
    }


    private Location cursorToLocation(Cursor cursor)
    {
        Location location=new Location();
        location.setLocationId(cursor.getInt(0));
        location.setName(cursor.getString(1));
        location.setAddress(cursor.getString(2));
        location.setServerId(cursor.getString(3));
        return location;
    }
}
