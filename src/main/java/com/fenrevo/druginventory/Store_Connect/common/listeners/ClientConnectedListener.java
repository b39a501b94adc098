package com.fenrevo.druginventory.Store_Connect.common.listeners;

import com.fenrevo.druginventory.Store_Connect.common.WroupDevice;

/**
 * Listener for when a new client is connected to the service server.
 */
public interface ClientConnectedListener {
    /**
     * Called when a client has connected.
     *
     * @param device The device that has been connected to this service server or run as client.
     */
    public void onClientConnected(WroupDevice device);
}
