/*
 * Owns the one SQLiteOpenHelper that the data source classes in this package share, so it holds
 * the schema of the main database. onCreate runs each table's CREATE statement, taken from
 * constants on those classes, and onUpgrade drops the same tables and calls onCreate again.
 */
package com.fenrevo.druginventory.DataSource;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.fenrevo.druginventory.Library.Constant;

public class MySqLiteHelper extends SQLiteOpenHelper {

    private static MySqLiteHelper mInstance = null;

    /**
     * Builds the helper on first use and returns the same one afterwards; holding the application
     * context lets it outlive any single Activity without keeping that Activity alive.
     */
    public static MySqLiteHelper getInstance(Context ctx) {
        if (mInstance == null) {
            mInstance = new MySqLiteHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }


    public MySqLiteHelper(Context context) {
        super(context, Constant.DATABASE_NAME, null, Constant.DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each schema lives as a constant in its own data source class, so a change there is
        // picked up here on the next create.
        db.execSQL(StoreDataSource.STORE_CREATE);
        db.execSQL(ReorderDataSource.REORDER_CREATE);
        db.execSQL(InventoryDataSource.INVENTORY_CREATE);
        db.execSQL(CustomerDataSource.CUSTOMER_CREATE);
        db.execSQL(LocationDataSource.LOCATION_CREATE);
        db.execSQL(UserDataSource.USER_CREATE);
        db.execSQL(UserLocationDataSource.USERLOCATION_CREATE);
        db.execSQL(SaleDataSource.SALE_CREATE);
        db.execSQL(SaleItemDataSource.SALEITEM_CREATE);
        db.execSQL(ActivityLogDataSource.ACTIVITY_CREATE);
        db.execSQL(OrdersDataSource.ORDER_CREATE);
        db.execSQL(OrderItemDatabase.ORDERITEM_CREATE);

    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        // A version increase drops and recreates every table, so all stored rows are lost; any new
        // table must be added both to these drops and to onCreate.
        Log.w(MySqLiteHelper.class.getName(),"Upgrading from "+oldversion+" to "+newversion);
        db.execSQL("DROP TABLE IF EXISTS " + StoreDataSource.TBL_STORE);
        db.execSQL("DROP TABLE IF EXISTS " + InventoryDataSource.TBL_INVENTORY);
        db.execSQL("DROP TABLE IF EXISTS "+CustomerDataSource.TBL_CUSTOMER);
        db.execSQL("DROP TABLE IF EXISTS "+LocationDataSource.TBL_LOCATION);
        db.execSQL("DROP TABLE IF EXISTS "+UserDataSource.TBL_USER);
        db.execSQL("DROP TABLE IF EXISTS "+UserLocationDataSource.TBL_USERLOCATION);
        db.execSQL("DROP TABLE IF EXISTS "+SaleDataSource.TBL_SALE);
        db.execSQL("DROP TABLE IF EXISTS "+OrdersDataSource.TBL_ORDER);
        db.execSQL("DROP TABLE IF EXISTS " + OrderItemDatabase.TBL_SALEITEM);
        db.execSQL("DROP TABLE IF EXISTS "+SaleItemDataSource.TBL_SALEITEM);
        db.execSQL("DROP TABLE IF EXISTS "+ReorderDataSource.TBL_REORDER);
        db.execSQL("DROP TABLE IF EXISTS "+ActivityLogDataSource.TBL_ACTIVITY);
        onCreate(db);

    }



}
