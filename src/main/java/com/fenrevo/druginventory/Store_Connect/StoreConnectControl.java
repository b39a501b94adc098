/*
 * Turns a dashboard label into a start/stop toggle for Store Connect and keeps the "Connected"
 * flag in preferences, so a new control shows the right text. start chooses a role from the stored
 * account type. An admin registers a group through WroupService. Other devices look for group
 * owners through WroupClient for DISCOVERY_TIME and join the first one found. Both success paths
 * end in started, which stores the role and launches MyService with a ResultReceiver that writes
 * status text back to the label. failed tears both singletons down, and the joining flag blocks a
 * second start while one is in flight.
 */
package com.fenrevo.druginventory.Store_Connect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenrevo.druginventory.Library.Constant;
import com.fenrevo.druginventory.R;
import com.fenrevo.druginventory.Store_Connect.common.WiFiP2PError;
import com.fenrevo.druginventory.Store_Connect.common.WroupDevice;
import com.fenrevo.druginventory.Store_Connect.common.WroupServiceDevice;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ServiceConnectedListener;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ServiceDiscoveredListener;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ServiceRegisteredListener;

import java.util.List;

/**
 * The dashboard's Store Connect control. A tap starts Store Connect (the admin's device hosts the
 * group, a staff device joins the admin's) or stops it; the label shows what MyService reports.
 */
public class StoreConnectControl implements View.OnClickListener {

    /**
     * Discovery window handed to WroupClient.discoverServices, in milliseconds: 15000 ms is 15
     * seconds.
     */
    private static final long DISCOVERY_TIME = 15000;

    private final Context context;
    private final TextView label;
    private final SharedPreferences prefs_store_connect;
    /**
     * True from start until started or failed runs. onClick ignores taps while it is set, so a
     * second registration or discovery cannot begin on top of the first.
     */
    private boolean joining;

    public StoreConnectControl(Context context, TextView label) {
        // The application context is what reaches the singletons and the service, so they hold no
        // reference to the activity that built this control.
        this.context = context.getApplicationContext();
        this.label = label;
        prefs_store_connect = context.getSharedPreferences(Constant.PREFERENCE_CONNECT, Context.MODE_PRIVATE);
        // The label reflects the stored flag, so a control created while Store Connect is already
        // running shows it as on.
        label.setText(prefs_store_connect.getBoolean("Connected", false) ? R.string.store_connect_on : R.string.store_connect);
        label.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The stored flag is checked before joining, so a tap while connected always stops, and a
        // tap during joining does nothing.
        if (prefs_store_connect.getBoolean("Connected", false)) {
            stop();
        } else if (!joining) {
            start();
        }
    }

    private void start() {
        SharedPreferences prefs = context.getSharedPreferences(Constant.PREFERENCE_NAME, Context.MODE_PRIVATE);
        // Any account type other than "2", including a missing one, makes this device the admin:
        // "1" or null gives admin, and "2" gives staff.
        final boolean admin = !"2".equals(prefs.getString("AccountType", null));
        // May be null when no location name is stored. It is passed unchanged to MyService as the
        // group name.
        final String groupName = prefs.getString("StoreLocationName", null);
        joining = true;
        label.setText(R.string.store_connect_starting);
        if (admin) {
            WroupService.getInstance(context).registerService(new ServiceRegisteredListener() {
                @Override
                public void onSuccessServiceRegistered() {
                    started(true, groupName);
                }

                @Override
                public void onErrorServiceRegistered(WiFiP2PError wiFiP2PError) {
                    failed(R.string.store_connect_failed);
                }
            });
        } else {
            WroupClient.getInstance(context).discoverServices(DISCOVERY_TIME, new ServiceDiscoveredListener() {
                // Belongs to this one discovery. Only the first owner found gets a connect
                // request, and owners reported later are ignored while discovery keeps running.
                boolean connecting;

                @Override
                public void onNewServiceDeviceDiscovered(WroupServiceDevice wroupServiceDevice) {
                    if (connecting) {
                        return;
                    }
                    connecting = true;
                    // The join completes through WroupClient's connection broadcast and socket.
                    // Only success is reported here, and it starts this device as staff.
                    WroupClient.getInstance(context).connectToService(wroupServiceDevice, new ServiceConnectedListener() {
                        @Override
                        public void onServiceConnected(WroupDevice connectedDevice) {
                            started(false, groupName);
                        }
                    });
                }

                @Override
                public void onFinishServiceDeviceDiscovered(List<WroupServiceDevice> wroupServiceDevices) {
                    // An empty final list means no owner was seen. When owners were found, the
                    // outcome is left to the connect path above.
                    if (wroupServiceDevices.isEmpty()) {
                        failed(R.string.store_connect_none);
                    }
                }

                @Override
                public void onError(WiFiP2PError wiFiP2PError) {
                    failed(R.string.store_connect_failed);
                }
            });
        }
    }

    private void started(boolean admin, String groupName) {
        joining = false;
        // commit writes synchronously, so the flag and role are stored before MyService is started
        // below.
        prefs_store_connect.edit().putBoolean("Connected", true).putBoolean("Admin", admin).commit();
        label.setText(R.string.store_connect_on);
        Intent intent = new Intent(context, MyService.class);
        intent.putExtra(MyService.EXTRA_GROUP_NAME, groupName);
        intent.putExtra(MyService.EXTRA_IS_GROUP_OWNER, admin);
        // The handler sits on the main looper, so the label can be changed here. When "connection"
        // is "10", the "result" text is formatted into store_connect_devices; otherwise it is
        // shown as it is.
        intent.putExtra("RESULT_RECEIVER", new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                String result = (String) resultData.getSerializable("result");
                if ("10".equals(resultData.getSerializable("connection"))) {
                    label.setText(context.getString(R.string.store_connect_devices, result));
                } else {
                    label.setText(result);
                }
            }
        });
        context.startService(intent);
    }

    private void failed(int message) {
        joining = false;
        // Both sides are torn down whatever the role. Each disconnect checks its own socket,
        // receiver and group flags first, so the side that was not used only clears empty state.
        WroupClient.getInstance(context).disconnect();
        WroupService.getInstance(context).disconnect();
        label.setText(R.string.store_connect);
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** Stops Store Connect as MasterActivity.onDestroy does. */
    private void stop() {
        // The flag is cleared first, so the next tap goes to start. The teardown is the same as in
        // failed, plus stopping MyService.
        prefs_store_connect.edit().putBoolean("Connected", false).putBoolean("Admin", false).commit();
        WroupService.getInstance(context).disconnect();
        WroupClient.getInstance(context).disconnect();
        context.stopService(new Intent(context, MyService.class));
        label.setText(R.string.store_connect);
    }
}
