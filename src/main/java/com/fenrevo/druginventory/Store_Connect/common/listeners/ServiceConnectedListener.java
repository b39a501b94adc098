package com.fenrevo.druginventory.Store_Connect.common.listeners;

import com.fenrevo.druginventory.Store_Connect.common.WroupDevice;

/**
 * Listener for when the service is connected (server or client)
 */
public interface ServiceConnectedListener {
    /**
     * Called once client or server were successfully connected.
     */
    public void onServiceConnected(WroupDevice connectedDevice);
}
