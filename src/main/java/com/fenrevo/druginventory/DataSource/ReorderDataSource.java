/*
 * Stores reorder entries in a local SQLite table and converts them to and from Inventory objects.
 * The constructor gets a writable database from the shared MySqLiteHelper instance, and every
 * insert, update, delete and query then goes through that one handle. REORDER_CREATE defines the
 * table and allColumns fixes the order in which columns are read back. cursorToInventory reads by
 * position, so allColumns and the setter calls in cursorToInventory must keep the same order.
 * Every lookup except inventoryDuplicated catches any exception and returns null instead of
 * throwing.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevo.druginventory.Model.Inventory;

import java.util.ArrayList;
import java.util.List;

public class ReorderDataSource {

	private SQLiteDatabase database;
	private MySqLiteHelper dbHelper;
	
	public static String TBL_REORDER            = "Reorder_list";
	public static String COL_INVENTORY_ID      = "_id"; 
	public static String COL_PRODUCTID         = "productId";
	public static String COL_QUANTITY          = "quantity";
	public static String COL_STORELOCATIONID   = "storeLocationId";
	public static String COL_STOREID           = "storeId";
	public static String COL_SELLINGPRICE       = "sellingPrice";
	public static String COL_COSTPRICE         = "costPrice";
	public static String COL_REORDERDATE       = "reorderDate";
	public static String COL_REORDERLEVEL      = "reorderLevel";
	public static String COL_PACKETYPE         = "packetType";
	public static String COL_SERVERID           = "serverid";



		
	   /**
	    * Prices, reorder date and reorder level are stored as text, while ids, quantity and packet
	    * type are integers. Because _id is an autoincrement primary key, createInventory never
	    * supplies it.
	    */
	   public static final String REORDER_CREATE = "create table " +TBL_REORDER
		+"("+COL_INVENTORY_ID+" integer primary key autoincrement,"
		+ COL_PRODUCTID + " integer,"
		+ COL_QUANTITY+ " integer,"
		+ COL_STORELOCATIONID+ " integer,"
		+ COL_STOREID+ " integer,"
		+ COL_SELLINGPRICE+" text,"
		+ COL_COSTPRICE+" text,"
		+ COL_REORDERDATE+" text,"
		+ COL_REORDERLEVEL+" text,"
		+ COL_PACKETYPE+" integer,"
		+ COL_SERVERID+" integer)";
				
	
		//Getting all columns
		String[] allColumns=
			{   
				COL_INVENTORY_ID,
				COL_PRODUCTID,
				COL_QUANTITY,
				COL_STORELOCATIONID,
				COL_STOREID,
				COL_SELLINGPRICE,
				COL_COSTPRICE,
				COL_REORDERDATE,
				COL_REORDERLEVEL,
				COL_PACKETYPE,
				COL_SERVERID
			};
	
	
	/**
	 * Opens the database when the object is built, so the table must already exist by the time any
	 * method below runs.
	 */
	public ReorderDataSource(Context context)
	{
		dbHelper=MySqLiteHelper.getInstance(context);
		database=dbHelper.getWritableDatabase();
	}
	
	/**
	 * Fills every column except _id and returns the new row id from SQLiteDatabase.insert, or -1
	 * if the insert fails.
	 */
	public long createInventory (int ProductId, int Quantity,int StoreLocationId,int StoreId,String SellingPrice,
								 String CostPrice,String ReorderDate,String ReorderLevel,int PacketType,int ServerId)
    {   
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

		return database.insert(TBL_REORDER, null, values);
	
	}
	
	/**
	 * Changes only quantity, the two prices, reorder level and packet type. Product, store,
	 * location, reorder date and server id keep their stored values. The result is the number of
	 * rows updated: 1 when the id exists, 0 when it does not.
	 */
	public long updateInventory(long InventoryId, int quantity, String Sellingprice,String CostPrice,String Reorderlevel, int packetType)
	{	
		ContentValues con= new ContentValues();
		con.put(COL_QUANTITY, quantity);
		con.put(COL_SELLINGPRICE, Sellingprice);
		con.put(COL_COSTPRICE, CostPrice);
		con.put(COL_REORDERLEVEL, Reorderlevel);
		con.put(COL_PACKETYPE, packetType);
        return  database.update(TBL_REORDER, con,COL_INVENTORY_ID +" ='"+InventoryId+"'", null);

	}
	/**
	 * Updates the quantity alone. It returns 0 when no row has this _id, so callers can detect a
	 * missing entry.
	 */
	public long updateInventoryCount(long InventoryId, int quantity)
	{
		ContentValues con = new ContentValues();
		con.put(COL_QUANTITY, quantity);
		return database.update(TBL_REORDER, con,COL_INVENTORY_ID +" ='"+InventoryId+"'", null);

	}
		/**
		 * Orders by _id descending, so the newest rows come first. On an empty table moveToFirst
		 * fails and isAfterLast is already true, so the result is an empty list. Any exception
		 * gives null instead, so callers must handle both an empty list and null.
		 */
		public List<Inventory> getAllInventory()
	{List<Inventory> inventorys;
		try {
			inventorys=new ArrayList<Inventory>();

			Cursor cur=database.query(TBL_REORDER,allColumns,null,null,null,null,COL_INVENTORY_ID+" DESC");
			cur.moveToFirst();
			while(!cur.isAfterLast())
			{
				Inventory inventory = cursorToInventory(cur);
				inventorys.add(inventory);
				cur.moveToNext();
			}
			cur.close();
		} catch (Exception e) {
			inventorys=null;
		}
		return inventorys;

	}
		
		/**
		 * Same traversal as getAllInventory but sorted by quantity. The column is an integer, so
		 * the sort is numeric: 12 comes before 9.
		 */
		public List<Inventory> getAllInventory_Desc()
		{List<Inventory> inventorys;
			try {
				inventorys=new ArrayList<Inventory>();

				Cursor cur=database.query(TBL_REORDER,allColumns,null,null,null,null,COL_QUANTITY+" DESC");
				cur.moveToFirst();
				while(!cur.isAfterLast())
				{
					Inventory inventory = cursorToInventory(cur);
					inventorys.add(inventory);
					cur.moveToNext();
				}
				cur.close();
			} catch (Exception e) {
				inventorys=null;
			}
			return inventorys;
		
	}
	
	/**
	 * Empties the table but keeps its definition. Because the key is AUTOINCREMENT, new rows still
	 * receive ids above the ones deleted.
	 */
	public void deleteAllInventorys()
	{
		database.delete(TBL_REORDER, null, null);
	}
	
	/**
	 * Removes every row with this product id, not just the first. It returns true when at least
	 * one row was deleted.
	 */
	public boolean deleteEntrybyProductId(long productId){
		return database.delete(TBL_REORDER,COL_PRODUCTID+"="+productId, null)>0;
	}

	/**
	 * Matches sellingPrice by exact text through a bound argument. "10" and "10.0" count as
	 * different prices.
	 */
	public boolean inventoryDuplicated(String sellingPrice )
	{
		Cursor cursor= database.query(TBL_REORDER, allColumns,COL_SELLINGPRICE + "=?",
				new String[]{sellingPrice},null,null,null);
		if(cursor!=null&&cursor.getCount()>0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * If no row matches, moveToPosition(0) fails and the first getInt call throws. The catch then
	 * turns that into a null result.
	 */
	public Inventory getInventoryById(long inventoryId)
	{
		Inventory inventory;
		try {
			 String inventoryIds = String.valueOf(inventoryId);
			 Cursor cur=database.query(TBL_REORDER, allColumns,COL_INVENTORY_ID +"=?",
					 new String[]{inventoryIds}, null,null,null);
			 cur.moveToPosition(0);
			 inventory=cursorToInventory(cur);
			 cur.close();

		} catch (Exception e) {
			inventory=null;
		}

		return inventory;
	}

	/**
	 * When several rows share a server id, only the first row the query returns is used, and the
	 * query has no ORDER BY.
	 */
	public Inventory getInventoryByServerId(int inventoryServerId)
	{
		Inventory inventory;
		try {
			String inventoryServerID = String.valueOf(inventoryServerId);
			Cursor cur=database.query(TBL_REORDER, allColumns,COL_SERVERID +"=?",
					new String[]{inventoryServerID}, null,null,null);
			cur.moveToPosition(0);
			inventory=cursorToInventory(cur);
			cur.close();

		} catch (Exception e) {
			inventory=null;
		}

		return inventory;
	}

	/**
	 * Returns the first matching row for the product, or null when there is none. Several reorder
	 * rows with the same productId are possible, since deleteEntrybyProductId can remove more than
	 * one.
	 */
	public Inventory getInventoryByProductId(int productId)
	{
		Inventory inventory;
		try {
			String inventoryProductID = String.valueOf(productId);
			Cursor cur=database.query(TBL_REORDER, allColumns,COL_PRODUCTID +"=?",
					new String[]{inventoryProductID}, null,null,null);
			cur.moveToPosition(0);
			inventory=cursorToInventory(cur);
			cur.close();

		} catch (Exception e) {
			inventory=null;
		}

		return inventory;
	}
	/**
	 * Reads columns by index 0–10 in allColumns order. Moving a column in allColumns without
	 * changing these indexes would fill the wrong fields.
	 */
	private Inventory cursorToInventory(Cursor cursor)
	{
		Inventory inventory=new Inventory();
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

		return inventory;

		
	}
	
}
