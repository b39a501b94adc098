/*
 * registerService binds the TCP port, starts an accept loop on its own thread and asks Wi-Fi
 * Direct to form a group with this device as owner. Each accepted socket gets its own thread in
 * serveClient. That thread waits for the client's connection message, records the device and its
 * writer in clients, then relays each normal line to the other clients and to the data listener.
 * clients is shared by the reader threads, the sender executor and disconnect, and each use shown
 * holds its lock. disconnect closes the server socket, which ends the accept loop, closes every
 * client writer and removes the group.
 */
package com.fenrevo.druginventory.Store_Connect;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenrevo.druginventory.Store_Connect.common.WiFiP2PError;
import com.fenrevo.druginventory.Store_Connect.common.WroupDevice;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ClientConnectedListener;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ClientDisconnectedListener;
import com.fenrevo.druginventory.Store_Connect.common.listeners.DataReceivedListener;
import com.fenrevo.druginventory.Store_Connect.common.listeners.ServiceRegisteredListener;
import com.fenrevo.druginventory.Store_Connect.common.messages.MessageWrapper;

import org.json.JSONException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The group owner's side of Store Connect: it forms the Wi-Fi Direct group, accepts the clients on
 * a TCP port and passes each message on to the other devices. Listeners are called on the main thread.
 */
public class WroupService {

    /** The port the group owner listens on; the clients connect to it at the owner's address. */
    public static int SERVER_PORT = 9999;

    /**
     * Created on first getInstance from the application context and shared afterwards.
     */
    private static WroupService instance;

    private final WifiP2pManager wifiP2pManager;
    private final WifiP2pManager.Channel channel;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The owner's own broadcasts are written one at a time on this thread. Relays from clients are
     * written on their reader threads.
     */
    private final ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Maps each connected device to its writer, in connection order. WroupDevice has no equals of
     * its own, so keys compare by identity and each connection is a separate entry.
     */
    private final Map<WroupDevice, PrintWriter> clients = new LinkedHashMap<>();

    private ServerSocket serverSocket;
    /**
     * True once createGroup has succeeded, so disconnect removes the group only when one was
     * formed.
     */
    private boolean groupCreated;

    private DataReceivedListener dataReceivedListener;
    private ClientConnectedListener clientConnectedListener;
    private ClientDisconnectedListener clientDisconnectedListener;

    private WroupService(Context context) {
        wifiP2pManager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
        channel = wifiP2pManager.initialize(context, context.getMainLooper(), null);
    }

    public static synchronized WroupService getInstance(Context context) {
        if (instance == null) {
            instance = new WroupService(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Opens the port for the clients and forms the group with this device as its owner.
     */
    public void registerService(final ServiceRegisteredListener serviceRegisteredListener) {
        try {
            serverSocket = new ServerSocket();
            // Address reuse lets a new bind succeed soon after an earlier socket on the same port
            // was closed.
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(SERVER_PORT));
        } catch (IOException e) {
            Log.e("WroupService", "Cannot open the server port", e);
            // When the bind fails, neither the accept thread nor the group is started. The
            // listener hears ERROR.
            serverSocket = null;
            serviceRegisteredListener.onErrorServiceRegistered(WiFiP2PError.ERROR);
            return;
        }
        // The thread keeps its own reference, because disconnect nulls the field.
        final ServerSocket listening = serverSocket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                acceptClients(listening);
            }
        }).start();

        wifiP2pManager.createGroup(channel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                groupCreated = true;
                serviceRegisteredListener.onSuccessServiceRegistered();
            }

            @Override
            public void onFailure(int reason) {
                // If the group cannot be formed, the port opened above is closed again, which also
                // ends the accept loop.
                disconnect();
                serviceRegisteredListener.onErrorServiceRegistered(WiFiP2PError.fromReason(reason));
            }
        });
    }

    private void acceptClients(ServerSocket listening) {
        // After close, accept throws and the loop then sees the socket closed and exits. Other
        // accept failures are logged and the loop keeps going.
        while (!listening.isClosed()) {
            try {
                final Socket socket = listening.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serveClient(socket);
                    }
                }).start();
            } catch (IOException e) {
                Log.d("WroupService", "Server port closed");
            }
        }
    }

    private void serveClient(Socket socket) {
        // Stays null until the connection message arrives. Normal messages before it are ignored.
        WroupDevice device = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
            String line;
            while ((line = in.readLine()) != null) {
                final MessageWrapper messageWrapper = MessageWrapper.fromJson(line);
                // Only the first connection message registers the device. Later ones are ignored
                // because device is already set.
                if (messageWrapper.getMessageType() == MessageWrapper.MessageType.CONNECTION_MESSAGE && device == null) {
                    // A hello without a device still registers, as a blank device. Either way the
                    // address is taken from the socket's remote end.
                    device = messageWrapper.getWroupDevice() != null ? messageWrapper.getWroupDevice() : new WroupDevice();
                    device.setDeviceServerSocketIP(socket.getInetAddress().getHostAddress());
                    synchronized (clients) {
                        clients.put(device, out);
                    }
                    final WroupDevice connected = device;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (clientConnectedListener != null) {
                                clientConnectedListener.onClientConnected(connected);
                            }
                        }
                    });
                } else if (messageWrapper.getMessageType() == MessageWrapper.MessageType.NORMAL && device != null) {
                    // A client's message goes to the owner and to the other clients.
                    messageWrapper.setWroupDevice(device);
                    // The original line is relayed, so other clients get the text as received.
                    // Only the local listener sees the device set above. The result of send is not
                    // used.
                    send(line, device);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (dataReceivedListener != null) {
                                dataReceivedListener.onDataReceived(messageWrapper);
                            }
                        }
                    });
                }
            }
        } catch (IOException | JSONException e) {
            // A malformed line ends this client's connection as an I/O error does.
            Log.d("WroupService", "Client connection ended", e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (device != null) {
                boolean removed;
                synchronized (clients) {
                    // Counts as removed only if the device is still present. When disconnect
                    // already cleared the map, no disconnected event is posted.
                    removed = clients.remove(device) != null;
                }
                final WroupDevice disconnected = device;
                if (removed) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (clientDisconnectedListener != null) {
                                clientDisconnectedListener.onClientDisconnected(disconnected);
                            }
                        }
                    });
                }
            }
        }
    }

    /** Writes the line to every client but the one it came from; true when at least one client took it and none failed. */
    private boolean send(String line, WroupDevice from) {
        // Writers are copied under the lock and written outside it, so a slow client does not hold
        // the lock.
        List<PrintWriter> writers = new ArrayList<>();
        synchronized (clients) {
            for (Map.Entry<WroupDevice, PrintWriter> client : clients.entrySet()) {
                // Identity comparison. With from null, as for the owner's own messages, every
                // client gets the line.
                if (client.getKey() != from) {
                    writers.add(client.getValue());
                }
            }
        }
        // No clients gives false. With two clients where one writer reports an error, the &=
        // leaves false.
        boolean sent = !writers.isEmpty();
        for (PrintWriter writer : writers) {
            writer.println(line);
            sent &= !writer.checkError();
        }
        return sent;
    }

    public boolean sendMessageToAllClients(MessageWrapper messageWrapper) {
        try {
            final String line = messageWrapper.toJson();
            // Waits up to 10 seconds for the sender thread. Timeout, interruption or a JSON
            // failure returns false.
            return sender.submit(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return send(line, null);
                }
            }).get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.e("WroupService", "Message not sent", e);
            return false;
        }
    }

    public Collection<WroupDevice> getClientsConnected() {
        synchronized (clients) {
            // A copy taken under the lock, so callers can iterate it while clients come and go.
            return new ArrayList<>(clients.keySet());
        }
    }

    public void setDataReceivedListener(DataReceivedListener dataReceivedListener) {
        this.dataReceivedListener = dataReceivedListener;
    }

    public void setClientConnectedListener(ClientConnectedListener clientConnectedListener) {
        this.clientConnectedListener = clientConnectedListener;
    }

    public void setClientDisconnectedListener(ClientDisconnectedListener clientDisconnectedListener) {
        this.clientDisconnectedListener = clientDisconnectedListener;
    }

    /**
     * Closes the port and every client's connection (the clients see the server gone) and removes the group.
     */
    public void disconnect() {
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            // Nulled so a second disconnect skips the close.
            serverSocket = null;
        }
        List<PrintWriter> writers;
        synchronized (clients) {
            writers = new ArrayList<>(clients.values());
            clients.clear();
        }
        for (PrintWriter writer : writers) {
            // Closing a socket's output stream closes the socket. Each reader thread then ends,
            // finds its device already removed and posts no event.
            writer.close();
        }
        if (groupCreated) {
            groupCreated = false;
            // Removed without a callback, and only when a group was formed.
            wifiP2pManager.removeGroup(channel, null);
        }
    }
}
