/*
 * Stores order lines in the Item_Order table, one SaleItem per row, in the shared MySqLiteHelper
 * database. Lines are tied to an order through the sale id column, which getOrderItemsById and
 * deleteEntries filter on, while saleitemDuplicated checks invoice numbers. Every query selects
 * allColumns, and cursorToSaleItem reads by index in that order.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenrevo.druginventory.Model.SaleItem;

import java.util.ArrayList;
import java.util.List;

public class OrderItemDatabase {

    public static String TBL_SALEITEM="Item_Order";
    public static String COL_SALEITEM_ID="_id_OrderItem";
    public static String COL_SALEID="saleId_OrderItem";
    public static String COL_INVENTORYID="inventoryId_OrderItem";
    public static String COL_ISSYNCHRONISE="isSynchronise_OrderItem";
    public static String COL_INVOICENO="invoiceNo_OrderItem";
    public static String COL_QUANTITY="quantity_OrderItem";
    public static String COL_DISCOUNT="discount_OrderItem";
    public static String COL_TAX="tax_OrderItem";
    public static String COL_SERVER_INVENTORY_ID="serverInventoryid_OrderItem";

    private SQLiteDatabase database;
    private MySqLiteHelper dbHelper;

    /**
     * Quantity, discount and tax are text columns, so cursorToSaleItem reads them back with
     * getString.
     */
    public static final String ORDERITEM_CREATE="create table "+ TBL_SALEITEM+"("+ COL_SALEITEM_ID+" integer primary key autoincrement,"+ COL_SALEID+
            " integer,"+ COL_INVENTORYID+" integer,"+ COL_ISSYNCHRONISE+" integer,"+ COL_INVOICENO+" text,"
            + COL_QUANTITY+" text,"+ COL_DISCOUNT+" text,"+ COL_TAX+" text,"+ COL_SERVER_INVENTORY_ID+" text)";

    String[] allColumns = { COL_SALEITEM_ID,COL_SALEID,
            COL_INVENTORYID,COL_ISSYNCHRONISE, COL_INVOICENO,COL_QUANTITY,
            COL_DISCOUNT,COL_TAX,COL_SERVER_INVENTORY_ID };

    public OrderItemDatabase(Context context)
    {
        dbHelper = MySqLiteHelper.getInstance(context);
        database= dbHelper.getWritableDatabase();

    }

    /**
     * The row id comes from autoincrement, so any line id set on the argument is not stored;
     * returns the new id, or -1 on failure.
     */
    public long createOrderItem(SaleItem saleItem)
    {
        ContentValues values = new ContentValues();
        values.put(COL_SALEID, saleItem.saleId);
        values.put(COL_INVENTORYID, saleItem.inventoryId);
        values.put(COL_ISSYNCHRONISE, saleItem.isSynchronise);
        values.put(COL_INVOICENO, saleItem.invoiceNo);
        values.put(COL_QUANTITY, saleItem.quantity);
        values.put(COL_DISCOUNT, saleItem.discount);
        values.put(COL_TAX, saleItem.tax);
        values.put(COL_SERVER_INVENTORY_ID, saleItem.serverInventoryId);
        return database.insert(TBL_SALEITEM, null, values);
    }

    /**
     * Returns an empty list when the table has no rows; a query error is not caught here and
     * reaches the caller.
     */
    public List<SaleItem> getAllOrderItem()
    {
        List<SaleItem> saleitems=new ArrayList<>();

        Cursor cursor=database.query(TBL_SALEITEM,allColumns,null,null,null,null,null);
        cursor.moveToFirst();

        while(!cursor.isAfterLast()){
            SaleItem saleitem=cursorToSaleItem(cursor);
            saleitems.add(saleitem);
            cursor.moveToNext();
        }

        cursor.close();
        return saleitems;
    }

    public void deleteAllSaleItems()
    {
        database.delete(TBL_SALEITEM, null, null);
    }

    /**
     * Removes every line of one order and reports true if at least one row was deleted.
     */
    public boolean deleteEntries(long saleId)
    {
        return database.delete(TBL_SALEITEM, COL_SALEID+"="+saleId,null)>0;
    }

    /**
     * True when any line carries that invoice number; the cursor is closed on both paths.
     */
    public boolean saleitemDuplicated(String invoiceNo){
        Cursor cursor=database.query(TBL_SALEITEM,allColumns, COL_INVOICENO+"=?",new String[]{invoiceNo},null,null,null);

        if(cursor==null || cursor.getCount()<=0){
            //order item not duplicated
            if (cursor != null) cursor.close();
            return false;

        }

        cursor.close();
        return true;

    }

    /**
     * Looks up a line by its own _id; with no row, reading at position 0 throws and the catch
     * turns that into null.
     */
    public SaleItem getOrderItemById(int saleitemId){

        SaleItem saleitem;
        try {
            String id = String.valueOf(saleitemId);
            Cursor cursor = database.query(TBL_SALEITEM, allColumns, COL_SALEITEM_ID + "=?", new String[]{id}, null, null, null);
            cursor.moveToPosition(0);
            saleitem = cursorToSaleItem(cursor);
            // Make sure to close the cursor
            cursor.close();

        } catch (Exception e) {
            saleitem = null;
        }
        return saleitem;
    }


    /**
     * Filters on the sale id and returns all lines of that order, or an empty list.
     */
    public List<SaleItem> getOrderItemsById(int saleId){

        List<SaleItem> saleitems=new ArrayList<>();
        String id = String.valueOf(saleId);
        String[] ids={id};
        Cursor cursor=database.query(TBL_SALEITEM,allColumns, COL_SALEID+"=?",ids,null,null,null);
        cursor.moveToFirst();

        while(!cursor.isAfterLast()){
            SaleItem saleitem=cursorToSaleItem(cursor);
            saleitems.add(saleitem);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        return saleitems;
    }


    /**
     * Indexes 0 to 8 follow allColumns, so index 3, for example, is the sync flag read as an int.
     */
    private SaleItem cursorToSaleItem(Cursor cursor){
        SaleItem saleitem=new SaleItem();
        saleitem.setSaleItemId(cursor.getInt(0));
        saleitem.setSaleId(cursor.getInt(1));
        saleitem.setInventoryId(cursor.getInt(2));
        saleitem.setIsSynchronise(cursor.getInt(3));
        saleitem.setInvoiceNo(cursor.getString(4));
        saleitem.setQuantity(cursor.getString(5));
        saleitem.setDiscount(cursor.getString(6));
        saleitem.setTax(cursor.getString(7));
        saleitem.setServerInventoryId(cursor.getString(8));
        return saleitem;
    }
}
