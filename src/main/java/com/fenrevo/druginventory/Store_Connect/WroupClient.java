/*
 * Discovery clears the found list, registers one broadcast receiver and starts peer discovery.
 * Group owners among the peers are each reported once, matched by address, until a timer posts the
 * final list. connectToService asks Wi-Fi Direct to join the chosen owner's group. The
 * connection-changed broadcast then makes connectToOwner open a TCP socket, send a hello line,
 * hand the writer to the main thread and read JSON lines until the stream ends. The socket field
 * marks the current connection, and callbacks from any other socket do nothing. Outgoing lines go
 * through a single-thread executor, and disconnect undoes the socket, receiver and group.
 */
package com.fenrevo.druginventory.Store_Connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenrevo.druginventory.Store_Connect.common.WiFiP2PError;
import com.fenrevo.druginventory.Store_Connect.common.WroupDevice;
import com.fenrevo.druginventory.Store_Connect.common.WroupServiceDevice;
import com.fenrevo.druginventory.Store_Connect.common.listeners.DataReceivedListener;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ServiceConnectedListener;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ServiceDisconnectedListener;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ServiceDiscoveredListener;
import com.fenrevo.druginventory.Store_Connect.common.messages.MessageWrapper;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A staff device's side of Store Connect: it finds the group owners around, joins one's group and
 * talks to the owner over TCP at the owner's address. Listeners are called on the main thread.
 */
public class WroupClient {

    /**
     * Created on first getInstance from the application context and shared by every caller after
     * that.
     */
    private static WroupClient instance;

    private final Context context;
    private final WifiP2pManager wifiP2pManager;
    private final WifiP2pManager.Channel channel;
    /**
     * Every listener callback is posted here, including those that start on the reader thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so outgoing lines are written one at a time in submit order and off the caller's
     * thread.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Owners found in the current discovery, kept to report each address once. It is cleared at
     * the start of each discovery.
     */
    private final List<WroupServiceDevice> serviceDevices = new ArrayList<>();
    /**
     * This device's identity, sent in the hello line and stamped on each outgoing message. Its
     * name starts as Build.MODEL and takes the radio's name and address when the this-device
     * broadcast arrives.
     */
    private final WroupDevice thisDevice = new WroupDevice();

    private BroadcastReceiver receiver;
    /**
     * The current connection to the owner, or null when there is none. It is set before the
     * connect thread runs, so a repeated connection broadcast does not open a second socket.
     */
    private Socket socket;
    /**
     * Set on the main thread once the hello line has been written. While it is null,
     * sendMessageToAllClients returns false.
     */
    private PrintWriter out;
    private WroupServiceDevice serviceDevice;
    /**
     * Set when a join is requested, so disconnect removes the group at most once per join.
     */
    private boolean groupJoined;

    private DataReceivedListener dataReceivedListener;
    private ServiceDisconnectedListener serviceDisconnectedListener;
    private ServiceDiscoveredListener serviceDiscoveredListener;
    private ServiceConnectedListener serviceConnectedListener;

    private WroupClient(Context context) {
        this.context = context;
        wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        // Channel callbacks run on the main looper. No listener is given for loss of the channel.
        channel = wifiP2pManager.initialize(context, context.getMainLooper(), null);
        thisDevice.setDeviceName(Build.MODEL);
    }

    public static synchronized WroupClient getInstance(Context context) {
        if (instance == null) {
            instance = new WroupClient(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Looks for group owners for the given time: each new one is reported as found, then the whole list.
     */
    public void discoverServices(long discoveringTimeInMillis, final ServiceDiscoveredListener serviceDiscoveredListener) {
        // Replacing the listener makes the timer of an earlier discovery see a different listener
        // and skip its finish report.
        this.serviceDiscoveredListener = serviceDiscoveredListener;
        serviceDevices.clear();
        registerReceiver();
        // Success needs no action because found peers arrive through the PEERS_CHANGED broadcast.
        wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
            }

            @Override
            public void onFailure(int reason) {
                serviceDiscoveredListener.onError(WiFiP2PError.fromReason(reason));
            }
        });
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The final list is reported only if this discovery is still current. disconnect
                // or a newer discovery changes the field, and clearing it here also stops
                // peersFound from reporting more owners.
                if (WroupClient.this.serviceDiscoveredListener == serviceDiscoveredListener) {
                    WroupClient.this.serviceDiscoveredListener = null;
                    // A copy is passed, so a later clear does not empty the list the listener
                    // holds.
                    serviceDiscoveredListener.onFinishServiceDeviceDiscovered(new ArrayList<>(serviceDevices));
                }
            }
        }, discoveringTimeInMillis);
    }

    /**
     * Joins the group of the given owner; once the group is formed the client connects to the owner.
     */
    public void connectToService(WroupServiceDevice serviceDevice, ServiceConnectedListener serviceConnectedListener) {
        // Kept so connectToOwner can report this owner object with the socket address filled in.
        this.serviceDevice = serviceDevice;
        this.serviceConnectedListener = serviceConnectedListener;
        registerReceiver();
        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = serviceDevice.getDeviceMac();
        config.wps.setup = WpsInfo.PBC;
        // 0 is the lowest owner intent, so this device asks to be a client and leaves ownership to
        // the other side.
        config.groupOwnerIntent = 0;
        groupJoined = true;
        // No callback is passed. The outcome is seen only through the connection-changed
        // broadcast.
        wifiP2pManager.connect(channel, config, null);
    }

    private void registerReceiver() {
        // One receiver serves both discovery and joining. It is registered once until disconnect
        // removes it.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
                    WifiP2pDeviceList peers = intent.getParcelableExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST);
                    if (peers != null) {
                        peersFound(peers);
                    }
                } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
                    WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
                    if (device != null) {
                        thisDevice.setDeviceName(device.deviceName);
                        thisDevice.setDeviceMac(device.deviceAddress);
                    }
                } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
                    WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
                    // A socket is opened only when a group has formed, this device is not its
                    // owner and no socket exists yet. A repeated broadcast after connecting finds
                    // the socket set and is ignored.
                    if (info != null && info.groupFormed && !info.isGroupOwner && socket == null) {
                        connectToOwner(info.groupOwnerAddress);
                    } else if ((info == null || !info.groupFormed) && socket != null) {
                        serverGone(socket);
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        context.registerReceiver(receiver, filter);
    }

    private void peersFound(WifiP2pDeviceList peers) {
        // Peer updates outside a discovery window are ignored.
        if (serviceDiscoveredListener == null) {
            return;
        }
        for (WifiP2pDevice device : peers.getDeviceList()) {
            if (!device.isGroupOwner()) {
                continue;
            }
            boolean known = false;
            for (WroupServiceDevice found : serviceDevices) {
                // The scan compares MAC addresses. `|=` keeps the flag true once any entry
                // matches.
                known |= found.getDeviceMac().equals(device.deviceAddress);
            }
            if (!known) {
                WroupServiceDevice found = new WroupServiceDevice(device);
                serviceDevices.add(found);
                serviceDiscoveredListener.onNewServiceDeviceDiscovered(found);
            }
        }
    }

    private void connectToOwner(final InetAddress ownerAddress) {
        // The socket is created and stored on the main thread, where the receiver runs, before the
        // connecting thread starts.
        final Socket connecting = new Socket();
        socket = connecting;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Connects to the owner's port with a 10-second timeout.
                    connecting.connect(new InetSocketAddress(ownerAddress, WroupService.SERVER_PORT), 10000);
                    // Autoflush sends each println at once. Messages are one JSON object per line,
                    // read with readLine on the other end.
                    final PrintWriter writer = new PrintWriter(new OutputStreamWriter(connecting.getOutputStream(), "UTF-8"), true);
                    MessageWrapper hello = new MessageWrapper();
                    hello.setMessageType(MessageWrapper.MessageType.CONNECTION_MESSAGE);
                    hello.setWroupDevice(thisDevice);
                    // The hello must come first: the owner ignores normal messages from a client
                    // until it has received this connection message.
                    writer.println(hello.toJson());
                    // If connectToService did not set an owner, a blank device carries the owner's
                    // address. Otherwise the stored owner object itself is given the address.
                    final WroupDevice owner = serviceDevice != null ? serviceDevice : new WroupDevice();
                    owner.setDeviceServerSocketIP(ownerAddress.getHostAddress());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The writer is installed only if this socket is still current. After
                            // a disconnect in the meantime, the field is null and the writer is
                            // dropped.
                            if (socket == connecting) {
                                out = writer;
                                if (serviceConnectedListener != null) {
                                    serviceConnectedListener.onServiceConnected(owner);
                                }
                            }
                        }
                    });
                    BufferedReader in = new BufferedReader(new InputStreamReader(connecting.getInputStream(), "UTF-8"));
                    String line;
                    // readLine returns null once the owner closes the stream. Each line is one
                    // message.
                    while ((line = in.readLine()) != null) {
                        final MessageWrapper messageWrapper = MessageWrapper.fromJson(line);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Messages that arrive after this socket was replaced or closed
                                // are dropped.
                                if (socket == connecting && dataReceivedListener != null) {
                                    dataReceivedListener.onDataReceived(messageWrapper);
                                }
                            }
                        });
                    }
                } catch (IOException | JSONException e) {
                    // A line that is not valid JSON ends the connection the same way an I/O
                    // failure does.
                    Log.d("WroupClient", "Connection to the group owner ended", e);
                }
                // Posted whether the stream ended normally or failed, so serverGone always sees
                // the end of each socket.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        serverGone(connecting);
                    }
                });
            }
        }).start();
    }

    /** The owner's connection ended without this device asking: the listener hears of it. */
    private void serverGone(Socket ended) {
        // After disconnect or a newer connection the field no longer matches, so a closing this
        // device asked for raises no event.
        if (socket != ended) {
            return;
        }
        closeSocket();
        if (serviceDisconnectedListener != null) {
            serviceDisconnectedListener.onServerDisconnectedListener();
        }
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        // Cleared even when close throws, so the next connection broadcast can open a new socket.
        socket = null;
        out = null;
    }

    public boolean sendMessageToAllClients(MessageWrapper messageWrapper) {
        // The field is read once, so the null check and the write use the same writer even if the
        // main thread clears the field.
        final PrintWriter writer = out;
        if (writer == null) {
            return false;
        }
        try {
            // The sender is overwritten with this device's identity.
            messageWrapper.setWroupDevice(thisDevice);
            final String line = messageWrapper.toJson();
            // Waits up to 10 seconds for the sender thread. A timeout or interruption lands in the
            // catch and returns false. checkError flushes and reports an error, because
            // PrintWriter does not throw.
            return sender.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    writer.println(line);
                    return !writer.checkError();
                }
            }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e("WroupClient", "Message not sent", e);
            return false;
        }
    }

    public void setDataReceivedListener(DataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
    }

    public void setServerDisconnetedListener(ServiceDisconnectedListener serviceDisconnectedListener) {
        this.serviceDisconnectedListener = serviceDisconnectedListener;
    }

    /**
     * Leaves the group: closes the connection to the owner and stops listening to the radio.
     */
    public void disconnect() {
        // The socket is cleared first, so the reader thread's later serverGone finds no match and
        // does not report a disconnection.
        closeSocket();
        // Stops peersFound from reporting and makes any pending discovery timer skip its finish
        // report.
        serviceDiscoveredListener = null;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
        if (groupJoined) {
            groupJoined = false;
            wifiP2pManager.removeGroup(channel, null);
        }
    }
}
