package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevo.druginventory.Model.Inventory;

import java.util.ArrayList;
import java.util.List;

/**
 * Data access for the Inventory table: one row per batch of a product at this store location.
 * _id is the local id (Inventory.inventoryId); serverid is the server's inventory id
 * (Inventory.ServerId), which the updates, the count and the delete match on.
 */
public class InventoryDataSource {

    private SQLiteDatabase database;
    private MySqLiteHelper dbHelper;

    public static String TBL_INVENTORY = "Inventory";
    public static String COL_INVENTORY_ID = "_id";
    public static String COL_PRODUCTID = "productId";
    public static String COL_QUANTITY = "quantity";
    public static String COL_STORELOCATIONID = "storeLocationId";
    public static String COL_STOREID = "storeId";
    public static String COL_SELLINGPRICE = "sellingPrice";
    public static String COL_COSTPRICE = "costPrice";
    public static String COL_REORDERDATE = "reorderDate";
    public static String COL_REORDERLEVEL = "reorderLevel";
    public static String COL_PACKETYPE = "packetType";
    public static String COL_SERVERID = "serverid";
    public static String COL_CREATED_ONLINE = "createdOnline";
    public static String COL_UPDATED_ONLINE = "updatedOnline";
    public static String COL_EXPIRYDATE = "expiryDate";
    public static String COL_BATCHNAME = "batchName";
    public static String COL_NAME = "name";

    public static final String INVENTORY_CREATE = "create table " + TBL_INVENTORY
            + "(" + COL_INVENTORY_ID + " integer primary key autoincrement,"
            + COL_PRODUCTID + " integer,"
            + COL_QUANTITY + " integer,"
            + COL_STORELOCATIONID + " integer,"
            + COL_STOREID + " integer,"
            + COL_SELLINGPRICE + " text,"
            + COL_COSTPRICE + " text,"
            + COL_REORDERDATE + " text,"
            + COL_REORDERLEVEL + " text,"
            + COL_PACKETYPE + " integer,"
            + COL_SERVERID + " integer,"
            + COL_CREATED_ONLINE + " integer,"
            + COL_UPDATED_ONLINE + " integer,"
            + COL_EXPIRYDATE + " text,"
            + COL_BATCHNAME + " text,"
            + COL_NAME + " text)";

    /**
     * cursorToInventory reads by these positions.
     */
    String[] allColumns =
            {
                    COL_INVENTORY_ID, COL_PRODUCTID, COL_QUANTITY, COL_STORELOCATIONID, COL_STOREID,
                    COL_SELLINGPRICE, COL_COSTPRICE, COL_REORDERDATE, COL_REORDERLEVEL, COL_PACKETYPE,
                    COL_SERVERID, COL_CREATED_ONLINE, COL_UPDATED_ONLINE, COL_EXPIRYDATE, COL_BATCHNAME,
                    COL_NAME
            };

    public InventoryDataSource(Context context) {
        dbHelper = MySqLiteHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * The first ten arguments are in ReorderDataSource.createInventory's order. Returns the new
     * local id, or -1 when the insert fails.
     */
    public long createInventory(int ProductId, int Quantity, int StoreLocationId, int StoreId, String SellingPrice,
                                String CostPrice, String ReorderDate, String ReorderLevel, int PacketType, int ServerId,
                                int CreatedOnline, int UpdatedOnline, String ExpiryDate, String BatchName, String Name) {
        ContentValues values = new ContentValues();
        values.put(COL_PRODUCTID, ProductId);
        values.put(COL_QUANTITY, Quantity);
        values.put(COL_STORELOCATIONID, StoreLocationId);
        values.put(COL_STOREID, StoreId);
        values.put(COL_SELLINGPRICE, SellingPrice);
        values.put(COL_COSTPRICE, CostPrice);
        values.put(COL_REORDERDATE, ReorderDate);
        values.put(COL_REORDERLEVEL, ReorderLevel);
        values.put(COL_PACKETYPE, PacketType);
        values.put(COL_SERVERID, ServerId);
        values.put(COL_CREATED_ONLINE, CreatedOnline);
        values.put(COL_UPDATED_ONLINE, UpdatedOnline);
        values.put(COL_EXPIRYDATE, ExpiryDate);
        values.put(COL_BATCHNAME, BatchName);
        values.put(COL_NAME, Name);
        return database.insert(TBL_INVENTORY, null, values);
    }

    /**
     * Matches on the server id. Returns the number of rows changed.
     */
    public long updateInventory(long ServerId, int quantity, String Sellingprice, String CostPrice, String Reorderlevel,
                                int packetType, int UpdatedOnline, String ExpiryDate) {
        ContentValues con = new ContentValues();
        con.put(COL_QUANTITY, quantity);
        con.put(COL_SELLINGPRICE, Sellingprice);
        con.put(COL_COSTPRICE, CostPrice);
        con.put(COL_REORDERLEVEL, Reorderlevel);
        con.put(COL_PACKETYPE, packetType);
        con.put(COL_UPDATED_ONLINE, UpdatedOnline);
        con.put(COL_EXPIRYDATE, ExpiryDate);
        return database.update(TBL_INVENTORY, con, COL_SERVERID + "=?", new String[]{String.valueOf(ServerId)});
    }

    /**
     * Sets the quantity of the row with this server id.
     */
    public long updateInventoryCount(int ServerId, int quantity) {
        ContentValues con = new ContentValues();
        con.put(COL_QUANTITY, quantity);
        return database.update(TBL_INVENTORY, con, COL_SERVERID + "=?", new String[]{String.valueOf(ServerId)});
    }

    /**
     * Every row, oldest first; an empty list, never null, when there are none.
     */
    public List<Inventory> getAllInventory() {
        return query(null, null);
    }

    /**
     * Rows whose createdOnline flag has this value (0: not yet posted to the server).
     */
    public List<Inventory> getItemsCreatedOffline(int created) {
        return query(COL_CREATED_ONLINE + "=?", new String[]{String.valueOf(created)});
    }

    /**
     * Rows whose updatedOnline flag has this value (0: changes not yet sent to the server).
     */
    public List<Inventory> getItemsUpdatedOffline(int updated) {
        return query(COL_UPDATED_ONLINE + "=?", new String[]{String.valueOf(updated)});
    }

    public long updateCreatedOnline(int inventoryId, int created) {
        ContentValues con = new ContentValues();
        con.put(COL_CREATED_ONLINE, created);
        return database.update(TBL_INVENTORY, con, COL_INVENTORY_ID + "=?", new String[]{String.valueOf(inventoryId)});
    }

    public long updateUpdatedOnline(int inventoryId, int updated) {
        ContentValues con = new ContentValues();
        con.put(COL_UPDATED_ONLINE, updated);
        return database.update(TBL_INVENTORY, con, COL_INVENTORY_ID + "=?", new String[]{String.valueOf(inventoryId)});
    }

    public void deleteAllInventorys() {
        database.delete(TBL_INVENTORY, null, null);
    }

    /**
     * Removes the rows already posted to the server; rows created or changed offline stay.
     */
    public void deleteSyncedInventorys() {
        database.delete(TBL_INVENTORY, COL_CREATED_ONLINE + "=? AND " + COL_UPDATED_ONLINE + "=?", new String[]{"1", "1"});
    }

    /**
     * Removes the row with this server id; true if one was deleted.
     */
    public boolean deleteEntry(long ServerId) {
        return database.delete(TBL_INVENTORY, COL_SERVERID + "=?", new String[]{String.valueOf(ServerId)}) > 0;
    }

    /**
     * By the local id; null when no row has it.
     */
    public Inventory getInventoryById(int inventoryId) {
        List<Inventory> found = query(COL_INVENTORY_ID + "=?", new String[]{String.valueOf(inventoryId)});
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * By the server id; null when no row has it.
     */
    public Inventory getInventoryByServerId(int inventoryServerId) {
        List<Inventory> found = query(COL_SERVERID + "=?", new String[]{String.valueOf(inventoryServerId)});
        return found.isEmpty() ? null : found.get(0);
    }

    private List<Inventory> query(String where, String[] whereArgs) {
        List<Inventory> inventorys = new ArrayList<Inventory>();
        Cursor cur = database.query(TBL_INVENTORY, allColumns, where, whereArgs, null, null, COL_INVENTORY_ID);
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            inventorys.add(cursorToInventory(cur));
            cur.moveToNext();
        }
        cur.close();
        return inventorys;
    }

    /**
     * Indices follow allColumns. The product name also goes to batchProductName, which toString shows
     * before the batch name in the search suggestions.
     */
    private Inventory cursorToInventory(Cursor cursor) {
        Inventory inventory = new Inventory();
        inventory.setInventoryId(cursor.getInt(0));
        inventory.setProductId(cursor.getInt(1));
        inventory.setQuantity(cursor.getInt(2));
        inventory.setStoreLocationId(cursor.getInt(3));
        inventory.setStoreId(cursor.getInt(4));
        inventory.setSellingPrice(cursor.getString(5));
        inventory.setCostPrice(cursor.getString(6));
        inventory.setReorderDate(cursor.getString(7));
        inventory.setReorderLevel(cursor.getString(8));
        inventory.setPacketType(cursor.getInt(9));
        inventory.setServerId(cursor.getInt(10));
        inventory.setCreatedOnline(cursor.getInt(11));
        inventory.setUpdatedOnline(cursor.getInt(12));
        inventory.setExpiryDate(cursor.getString(13));
        inventory.setBatchName(cursor.getString(14));
        inventory.name = cursor.getString(15);
        inventory.setBatchProductName(cursor.getString(15));
        return inventory;
    }
}
