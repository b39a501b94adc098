/*
 * Runs the store-link role picked by the starting intent. As group owner it listens through
 * WroupService for data and for clients joining or leaving; otherwise it listens through
 * WroupClient for data and for the owner going away. Incoming messages are JSON objects whose
 * Module number picks one of three local writes: add inventory, record a sale with its items, or
 * update inventory. The owner also logs each change and posts grouped notifications, while
 * connection changes go into the store-connect preferences and back to the starter through
 * sendState and the ResultReceiver from the intent.
 */
package com.fenrevo.druginventory.Store_Connect;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.fenrevo.druginventory.DataSource.ActivityLogDataSource;
import com.fenrevo.druginventory.DataSource.InventoryDataSource;
import com.fenrevo.druginventory.DataSource.SaleDataSource;
import com.fenrevo.druginventory.DataSource.SaleItemDataSource;
import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.Library.Utilities;
import com.fenrevo.druginventory.Model.Inventory;
import com.fenrevo.druginventory.Model.Product;
import com.fenrevo.druginventory.Model.Sale;
import com.fenrevo.druginventory.Model.SaleItem;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Store_Connect.common.WroupDevice;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ClientConnectedListener;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ClientDisconnectedListener;
import com.fenrevo.druginventory.Store_Connect.common.listeners.DataReceivedListener;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ServiceDisconnectedListener;
import com.fenrevo.druginventory.Store_Connect.common.messages.MessageWrapper;
import com.fenrevo.druginventory.User.StoreActivityLog;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {


    IBinder mBinder;      // interface for clients that bind
    int mStartMode;       // indicates how to behave if the service is killed
    Handler mHandler;

    InventoryDataSource inventoryDataSource;
    SaleDataSource saleDataSource;
    SaleItemDataSource saleItemDataSource;

    /**
     * Only one of these two is set per start, chosen by isGroupOwner.
     */
    private    WroupClient wroupClient ;
    private WroupService wroupService;
    private Context appContext;
    SharedPreferences prefs_store_connect;
    SharedPreferences.Editor editor_store_connect;
    /**
     * Starts at 1 and rises by one per logAndNotify call; it only appears in the log line.
     */
    int unread_notif=1;
    /**
     * Shared with sendState: each listener sets it to "10" (owner side) or "20" (client losing the
     * owner) just before calling sendState, which copies it into the result bundle.
     */
    String connection_type;
    int code;
    NotificationManagerCompat notificationManager;
    /**
     * Every content line notified since the last onStartCommand, which replaces the list; feeds
     * the inbox-style summary.
     */
    ArrayList<String> messages;
    ActivityLogDataSource activityLogDataSource;

    /**
     * Group key shared by the per-event notifications and their summary so the system bundles them
     * together.
     */
    static final String GROUP_KEY_EMAILS = "group_key_emails";
    /**
     * Extras set by the starter; a missing owner flag defaults to false, which selects the client
     * role.
     */
    public static final String EXTRA_GROUP_NAME = "groupNameExtra";
    public static final String EXTRA_IS_GROUP_OWNER = "isGroupOwnerExtra";
    private String groupName;
    private boolean isGroupOwner = false;




    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
    }
    /**
     * Binding is not offered; callers start the service and get results back through the
     * ResultReceiver extra instead.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart after the process was killed brings no intent, and so no role to take up
        if (intent == null)
            return mStartMode;
        // Each start re-reads the role and rebuilds the data sources and message list, so a later
        // start replaces the state of an earlier one.
        groupName = intent.getStringExtra(EXTRA_GROUP_NAME);
        isGroupOwner = intent.getBooleanExtra(EXTRA_IS_GROUP_OWNER, false);
        appContext = getBaseContext();
        activityLogDataSource = new ActivityLogDataSource(appContext);
        prefs_store_connect = getSharedPreferences(Constant.PREFERENCE_CONNECT, Context.MODE_PRIVATE);
        editor_store_connect = prefs_store_connect.edit();

        inventoryDataSource = new InventoryDataSource(getApplicationContext());
        saleDataSource = new SaleDataSource(getApplicationContext());
        saleItemDataSource = new SaleItemDataSource(getApplicationContext());
        messages= new ArrayList<>();
        // The extra key is the enum constant's name, RESULT_RECEIVER; the value may be null, which
        // sendState tolerates.
        final ResultReceiver resultReceiverCount = intent.getParcelableExtra(MyService.PARAM.RESULT_RECEIVER.name());


        // Listener setup is posted to the main looper, so it runs on the main thread after this
        // method has returned; the listeners keep the resultReceiverCount of this start.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {



        if (isGroupOwner) {

            // Owner side: incoming data is stored, logged and notified, and client joins and drops
            // are counted.
            wroupService = WroupService.getInstance(getApplicationContext());
            wroupService.setDataReceivedListener(new DataReceivedListener() {
                @Override
                public void onDataReceived(MessageWrapper messageWrapper) {
                    // Dispatches on the integer Module field: 1 adds inventory, 2 stores a sale
                    // and its line items, 3 updates existing inventory, and any other value does
                    // nothing. Numeric fields arrive as strings and go through Integer.valueOf.
                    String data = messageWrapper.getMessage();
                    Log.d("Service Data", "get Service data" + data.toString());
                    try {

                        JSONObject obj = new JSONObject(data);

                        int module = obj.getInt("Module");


                        if (module == 1) {
                            // Same call as the client branch except the eleventh argument, 0 here
                            // and 1 there; ExpiryDate is optional and falls back to null.
                            long identity = inventoryDataSource.createInventory(Integer.valueOf(obj.getString("ProductId")), Integer.valueOf(obj.getString("Quantity")), Integer.valueOf(obj.getString("StoreLocationId")), Integer.valueOf(obj.getString("StoreId")), obj.getString("SellingPrice"), obj.getString("CostPrice"), "", obj.getString("ReorderLevel"), Integer.valueOf(obj.getString("PackingType")), 1, 0, 1, obj.optString("ExpiryDate", null),null,null);
                            // The product lookup supplies the name for the log entry and the
                            // notification.
                            Product product = Utilities.getProductById(appContext, obj.getString("ProductId"));

                            Log.d("Service Data", "get Invent data check" + identity);
                            logAndNotify("New Inventory Added", product.getName()+ " has been added to the inventory");


                        } else if (module == 2) {
                            // Sale header fields sit under Sale and line items under the SalesItem
                            // array; if either is missing, JSONException is thrown and caught
                            // below before anything is stored.
                            JSONObject saleJson = obj.getJSONObject("Sale");
                            JSONArray itemsJson = obj.getJSONArray("SalesItem");

                            Sale sale = new Sale();
                            sale.setIsSynchronise(0);
                            // Customer fields are optional and stay unset when absent.
                            if (saleJson.has("CustomerName")) {
                                sale.setCustomerId(saleJson.getString("CustomerName"));
                            }
                            if (saleJson.has("CustomerEmail")) {
                                sale.setCustomerEmail(saleJson.getString("CustomerEmail"));
                            }
                            sale.setTotalQuantity(Integer.valueOf(saleJson.getString("SalesTotalQuantity")));
                            sale.totalAmount = saleJson.getString("SalesTotal");
                            sale.setInvoiceNo(saleJson.getString("InvoiceNo"));
                            sale.setSaleServerId(Integer.valueOf(saleJson.getString("SalesId")));
                            sale.setCreated_online(0);

                            // Converts the server's ISO-style timestamp to the 12-hour pattern
                            // used elsewhere; both formats use the default time zone, so only the
                            // layout changes, e.g. T14:05:00 becomes 02:05 PM. parse ignores
                            // trailing text such as fractional seconds, and a failure goes to the
                            // ParseException catch before the sale is written.
                            String dateCreated = saleJson.getString("DateCreated");
                            DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy KK:mm a");
                            java.util.Date date = inputFormat.parse(dateCreated);
                            String outputDateStr = outputFormat.format(date);


                            sale.setDateCreated(outputDateStr);
                            // The local row id returned here links every line item to this sale.
                            long saleId = saleDataSource.createSale(sale);
                            Log.d("Service Data", "get Sales data check" + saleId);

                            // An empty SalesItem array stores the sale with no items; an item
                            // missing a field throws partway through, leaving the sale and the
                            // earlier items stored.
                            for (int j = 0; j < itemsJson.length(); j++) {
                                SaleItem saleItem = new SaleItem();
                                JSONObject itemJson = itemsJson.getJSONObject(j);
                                saleItem.setSaleId(saleId);

                                saleItem.setTax(itemJson.getString("Tax"));
                                saleItem.setDiscount(itemJson.getString("Discount"));
                                saleItem.setQuantity(itemJson.getString("Quantity"));
                                saleItem.setName(itemJson.getString("ProductName"));
                                saleItem.setPackage_type(itemJson.getString("PackingType"));
                                saleItem.setSold_cost(itemJson.getString("SellingPrice"));
                                // Only the owner side keeps the server inventory id on each item.
                                saleItem.setServerInventoryId(itemJson.getString("InventoryId"));
                                saleItemDataSource.createSaleItem(saleItem);
                            }

                            // The notification text uses the header's total quantity, not the
                            // number of item rows.
                            logAndNotify("New Sales Added", saleJson.getString("SalesTotalQuantity")+ " item(s) sold");




                        } else if (module == 3) {
                            // The seventh argument is 0 here and 1 in the client branch; the
                            // result is only logged.
                            long updated = inventoryDataSource.updateInventory(Integer.valueOf(obj.getString("InventoryId")), Integer.valueOf(obj.getString("Quantity")),  obj.getString("SellingPrice"), obj.getString("CostPrice"), obj.getString("ReorderLevel"), Integer.valueOf(obj.getString("PackingType")), 0, obj.optString("ExpiryDate", null));
                            Log.d("Service Data", "get Updated data check " + updated);
                            // Reads the row back by the same server id to get its product's name
                            // for the notice.
                            Inventory inventory = inventoryDataSource.getInventoryByServerId(Integer.valueOf(obj.getString("InventoryId")));
                            Product product = Utilities.getProductById(appContext, String.valueOf(inventory.productId));
                            logAndNotify("Inventory Updated", product.name+ " has been updated");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
            // Join and drop are handled the same way: the current client count is stored under
            // Clients and reported with connection type "10"; commit writes synchronously before
            // the report.
            wroupService.setClientDisconnectedListener(new ClientDisconnectedListener() {
                @Override
                public void onClientDisconnected(WroupDevice wroupDevice) {
                    showToast(wroupDevice.getDeviceName() + " is disconnected");
                    Log.d("Server Data", "New CLient Disconnected: " + wroupService.getClientsConnected().size());
                    editor_store_connect.putInt("Clients", wroupService.getClientsConnected().size());
                    editor_store_connect.commit();

                    connection_type = "10";
                    // The status sent is the remaining client count as a string, e.g. "2".
                    sendState(resultReceiverCount, String.valueOf(wroupService.getClientsConnected().size()));

                }
            });
            wroupService.setClientConnectedListener(new ClientConnectedListener() {
                @Override
                public void onClientConnected(WroupDevice wroupDevice) {
                    showToast(wroupDevice.getDeviceName() + " is connected");
                    Log.d("Server Data", "New CLient Connected");
                    editor_store_connect.putInt("Clients", wroupService.getClientsConnected().size());
                    editor_store_connect.commit();

                    connection_type = "10";
                    sendState(resultReceiverCount, String.valueOf(wroupService.getClientsConnected().size()));

                }
            });


        } else {

            // Client side: it stores the same three modules but records them silently, with no log
            // entries or notifications.
            wroupClient = WroupClient.getInstance(getApplicationContext());
            wroupClient.setDataReceivedListener(new DataReceivedListener() {
                @Override
                public void onDataReceived(MessageWrapper messageWrapper) {
                    String data = messageWrapper.getMessage();
                    Log.d("Client Data", "get CLient data" + data.toString());
                    try {

                        JSONObject obj = new JSONObject(data);

                        int module = obj.getInt("Module");


                        if (module == 1) {
                            // Passes 1 as the eleventh argument where the owner passes 0.
                            long identity = inventoryDataSource.createInventory(Integer.valueOf(obj.getString("ProductId")), Integer.valueOf(obj.getString("Quantity")), Integer.valueOf(obj.getString("StoreLocationId")), Integer.valueOf(obj.getString("StoreId")), obj.getString("SellingPrice"), obj.getString("CostPrice"), "", obj.getString("ReorderLevel"), Integer.valueOf(obj.getString("PackingType")), 1, 1, 1, obj.optString("ExpiryDate", null),null,null);
                            Log.d("Client Data", "get Invent data check" + identity);

                        } else if (module == 2) {
                            JSONObject saleJson = obj.getJSONObject("Sale");
                            JSONArray itemsJson = obj.getJSONArray("SalesItem");

                            Sale sale = new Sale();
                            sale.setIsSynchronise(0);
                            if (saleJson.has("CustomerName")) {
                                sale.setCustomerId(saleJson.getString("CustomerName"));
                            }
                            if (saleJson.has("CustomerEmail")) {
                                sale.setCustomerEmail(saleJson.getString("CustomerEmail"));
                            }
                            sale.setTotalQuantity(Integer.valueOf(saleJson.getString("SalesTotalQuantity")));
                            sale.totalAmount = saleJson.getString("SalesTotal");
                            sale.setInvoiceNo(saleJson.getString("InvoiceNo"));
                            sale.setSaleServerId(Integer.valueOf(saleJson.getString("SalesId")));
                            // Created_online is 1 here and 0 on the owner side, and only this
                            // branch records SoldBy.
                            sale.setCreated_online(1);

                            String dateCreated = saleJson.getString("DateCreated");
                            DateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                            DateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy KK:mm a");
                            java.util.Date date = inputFormat.parse(dateCreated);
                            String outputDateStr = outputFormat.format(date);


                            sale.setDateCreated(outputDateStr);
                            sale.setSoldby(saleJson.getString("SoldBy"));
                            long saleId = saleDataSource.createSale(sale);
                            Log.d("Client Data", "get Sales data check" + saleId);

                            // Items carry no server inventory id on this side.
                            for (int j = 0; j < itemsJson.length(); j++) {
                                SaleItem saleItem = new SaleItem();
                                JSONObject itemJson = itemsJson.getJSONObject(j);
                                saleItem.setSaleId(saleId);

                                saleItem.setTax(itemJson.getString("Tax"));
                                saleItem.setDiscount(itemJson.getString("Discount"));
                                saleItem.setQuantity(itemJson.getString("Quantity"));
                                saleItem.setName(itemJson.getString("ProductName"));
                                saleItem.setPackage_type(itemJson.getString("PackingType"));
                                saleItem.setSold_cost(itemJson.getString("SellingPrice"));
                                saleItemDataSource.createSaleItem(saleItem);
                            }


                        } else if (module == 3) {
                            // Same update as the owner's, with 1 as the seventh argument and no
                            // read-back or notice.
                            long updated = inventoryDataSource.updateInventory(Integer.valueOf(obj.getString("InventoryId")), Integer.valueOf(obj.getString("Quantity")), obj.getString("SellingPrice"), obj.getString("CostPrice"), obj.getString("ReorderLevel"), Integer.valueOf(obj.getString("PackingType")), 1, obj.optString("ExpiryDate", null));
                            Log.d("Service Data", "get Updated data check " + updated);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            });
            // When the owner goes away: disconnect, clear the Connected and Admin flags, report
            // "Store Connect" with type "20", stop the service, and then drop this listener so a
            // repeated callback is not handled again.
            wroupClient.setServerDisconnetedListener(new ServiceDisconnectedListener() {
                @Override
                public void onServerDisconnectedListener() {


                    wroupClient.disconnect();

                    editor_store_connect.putBoolean("Connected", false);
                    editor_store_connect.putBoolean("Admin", false);
                    editor_store_connect.commit();

                    connection_type = "20";
                    sendState(resultReceiverCount, "Store Connect");
                    stopSelf();
                    wroupClient.setServerDisconnetedListener(null);


                }
            });
        }
            }
            });
        // Returned at once; the listeners are set later by the posted runnable.
        return mStartMode;

    }






    /**
     * Sends the fixed result code 1100 with the status under result and the current
     * connection_type under connection; when the starter passed no receiver, nothing is sent.
     */
    private  void sendState(final ResultReceiver resultReceiver, String status){
        Bundle bundle = new Bundle();
        code = 1100;

        if (resultReceiver != null) {

            bundle.putSerializable("result", status);
            bundle.putSerializable("connection", connection_type);
            resultReceiver.send(code, bundle);

        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Posts to the main looper so the toast is made on the main thread whichever thread calls
     * this; before the first onStartCommand appContext is null and nothing is shown.
     */
    void showToast(final String text) {
        if (appContext != null) {
            Handler handler = new Handler(Looper.getMainLooper());
handler.post(new Runnable() {
    @Override
    public void run() {
        Toast.makeText(appContext, text, Toast.LENGTH_SHORT).show();
    }
});

        }
    }

    /**
     * Records an event in the activity log with the current time, then posts a notification that
     * opens StoreActivityLog. Each event gets a random id so it stays a separate notification.
     * From the second event on, a summary with the fixed id 10 lists every stored message and
     * replaces the previous summary in place; after three events the summary shows three lines.
     */
    private void logAndNotify(String status_message, String content_message) {


        final int SUMMARY_ID = 10;
        // The date uses the same dd/MM/yyyy KK:mm a layout as stored sale dates.
        String dateCurrent = new SimpleDateFormat("dd/MM/yyyy KK:mm a", Locale.getDefault()).format(new Date());
        activityLogDataSource.createActivity(status_message, content_message, dateCurrent,null,null);

        // Created on first use and reused by later calls.
        if (notificationManager == null) {
            notificationManager =
                    NotificationManagerCompat.from(this);
        }


        // Request code 0 and flags 0 make every notification here share one PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(this, 0,
                new Intent(this, StoreActivityLog.class), 0);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


// Added before building so the summary below already includes this message.
messages.add(content_message);
        Notification notification = new NotificationCompat.Builder(this)
                .setContentTitle(status_message)
                .setContentText(content_message)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setGroup(GROUP_KEY_EMAILS)
                .setSmallIcon(R.drawable.posicon)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.drawable.posicon))
                .setShowWhen(true).setColor(Color.parseColor("#422F2B"))
                .setLocalOnly(true)
                .setSound(alarmSound)
                .build();

        notificationManager.notify(new Random().nextInt(), notification);

        // A single message needs no summary.
        if (messages.size() > 1) {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            inboxStyle.setBigContentTitle("Store Notifications");
            inboxStyle.setSummaryText("More details in app");
            for (int i = 0; i < messages.size(); i++) {
                inboxStyle.addLine(messages.get(i));
            }
            Notification summaryNotification = new NotificationCompat.Builder(this)
                    .setContentTitle("Multiple Store Activities")
                    .setSmallIcon(R.drawable.posicon)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                            R.drawable.posicon))
                    .setStyle(inboxStyle)
                    .setContentIntent(pi)
                    .setSound(alarmSound)
                    .setGroup(GROUP_KEY_EMAILS)
                    .setGroupSummary(true)
                    .build();
            // Reusing id 10 updates the one summary rather than adding another.
            notificationManager.notify(SUMMARY_ID, summaryNotification);
        }

        unread_notif = unread_notif + 1;

        Log.d("Done Service", "Notify response: " + unread_notif + " " + messages.size());
    }

    private enum Actions {
        SERVER, CLIENT
    }

    /**
     * Its name() is the key under which the starter puts the ResultReceiver.
     */
    private enum PARAM {
        RESULT_RECEIVER
    }
}
