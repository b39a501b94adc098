package com.fenrevo.druginventory.DataSource;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.util.Log;

import com.fenrevo.druginventory.Model.Sale;

import java.util.List;

/**
 * Full-text search table over sales, filled from the sales data source when the table is created.
 */
public class SaleVirtualDatabase extends SQLiteOpenHelper {

    //The columns we'll include in the search table
    private static final String SALE_ID = "SALE_ID";
    private static final String INVOICE_NUM = "INVOICE_NUM";
    private static final String CUSTOMER_ID = "CUSTOMER_ID";
    private static final String COSTPRICE = "COSTPRICE";
    private static final String CREATED_ONLINE = "CREATED_ONLINE";
    private static final String QUANTITY = "QUANTITY";
    private static final String DATE_CREATED = "DATE_CREATED";


    private static final String DATABASE_NAME = "VSALES";
    private static final String FTS_VIRTUAL_TABLE = "FST";
    /**
     * Raising DATABASE_VERSION makes onUpgrade drop this table and rebuild it from the stored
     * sales on the next open.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context mContext;
    private SQLiteDatabase mDatabase;

    /**
     * All seven sale fields sit in one fts3 table. getWordMatches limits MATCH to the DATE_CREATED
     * column only.
     */
    private static final String FTS_TABLE_CREATE =
            "CREATE VIRTUAL TABLE " +  FTS_VIRTUAL_TABLE +
                    " USING fts3 (" +
                    SALE_ID + "," +
                    INVOICE_NUM + "," +
                    COSTPRICE + "," +
                    QUANTITY + "," +
                    DATE_CREATED + "," +
                    CUSTOMER_ID + "," +
                    CREATED_ONLINE + ")";

    /**
     * The constructor does not open the file. The table is created, and its load started, on the
     * first getReadableDatabase call.
     */
    public SaleVirtualDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext =  context;
    }


    /**
     * Returns a Cursor over all sales whose creation date matches the given query
     *
     * @param query The string to search for
     *
     * @return Cursor over all matching rows, or null if none found.
     */
    public Cursor getWordMatches(String query) {
        // A column-qualified MATCH searches DATE_CREATED only. Text in the other columns never
        // produces a hit.
        String selection = DATE_CREATED + " MATCH ?";
        //Use the "*" so that prefix matches are returned as well
        String[] selectionArgs = new String[] {query+"*"};


        return query(selection, selectionArgs, null);

    }

    /**
     * Performs a database query.
     * @param selection The selection clause
     * @param selectionArgs Selection arguments for "?" components in the selection
     * @param columns The columns to return from the query
     * @return A Cursor over all rows matching the query, or null if there are none
     */
    private Cursor query(String selection, String[] selectionArgs, String[] columns) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables(FTS_VIRTUAL_TABLE);

        String sortOrder = DATE_CREATED + " DESC";

        // On the first open this runs onCreate, which creates the table and starts the background
        // load.
        Cursor cursor = builder.query(getReadableDatabase(),
                columns, selection, selectionArgs, null, null, sortOrder);

        // A query with no rows is closed and reported as null, so callers test for null, not
        // getCount() == 0. A returned cursor is already on its first row.
        if (cursor == null) {
            return null;
        } else if (!cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        return cursor;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // This keeps the handle passed to onCreate so addSales can insert through it.
        mDatabase = sqLiteDatabase;
        mDatabase.execSQL(FTS_TABLE_CREATE);
        loadDictionary();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The search table holds only copies of sales, so dropping it loses nothing that loadSales
        // cannot refill.
        db.execSQL("DROP TABLE IF EXISTS " + FTS_VIRTUAL_TABLE);
        onCreate(db);
    }

    /**
     * Start a thread to load the database table
     */
    private void loadDictionary() {
        // Loading runs on a new thread, so onCreate returns before any rows exist. A failure here
        // is rethrown on that thread, not to the caller of onCreate.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Log.d("dico", "dictionary ");
                    loadSales();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).start();
    }


    private void loadSales() {
        //Copy every stored sale into the search table
        Log.d("Point of adding songs", "Sales ");

        //get the Sales ready
        SaleDataSource source = new SaleDataSource(mContext);
        List<Sale> sales = source.getAllSale();
        for (Sale sale: sales) {
            // The sale's total amount goes into COSTPRICE and its total quantity into QUANTITY.
            addSales(sale.getSaleId(),sale.getInvoiceNo(),sale.getTotalAmount(),
                    sale.getTotalQuantity(), sale.getDateCreated(),
                    sale.getCustomerId(), sale.getCreated_online());
        }
    }

    /**
     * Add a sale to the search table.
     * @return rowId or -1 if failed
     */
    public long addSales(int saleId, String invoiceno, String costprice, int quantity,
                         String datecreated,String customer_id, int created_online) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(SALE_ID, saleId);
        initialValues.put(INVOICE_NUM, invoiceno);
        initialValues.put(COSTPRICE, costprice);
        initialValues.put(QUANTITY, quantity);
        initialValues.put(DATE_CREATED, datecreated);
        initialValues.put(CUSTOMER_ID, customer_id);
        initialValues.put(CREATED_ONLINE, created_online);

        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written.
        return mDatabase.insert(FTS_VIRTUAL_TABLE, null, initialValues);
    }

}
