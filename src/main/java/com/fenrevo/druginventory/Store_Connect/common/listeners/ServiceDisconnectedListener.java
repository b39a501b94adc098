package com.fenrevo.druginventory.Store_Connect.common.listeners;

/**
 * Listener to notify that service has received a disconnect event.
 */
public interface ServiceDisconnectedListener {
    /**
     * Called once the connection to the server has been closed.
     */
    public void onServerDisconnectedListener();
}
