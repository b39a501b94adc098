package com.fenrevo.druginventory.Store_Connect.common.listeners;

import com.fenrevo.druginventory.Store_Connect.common.WroupDevice;

/**
 * Listener for when an existing client has been disconnected from the service server or client.
 */
public interface ClientDisconnectedListener {

    /**
     * Called when a client has disconnected.
     *
     * @param wroupDevice The device that has been disconnected from this service server or run as client.
     */
    public void onClientDisconnected(WroupDevice wroupDevice);

}
