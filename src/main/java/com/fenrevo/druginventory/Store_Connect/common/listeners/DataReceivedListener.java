package com.fenrevo.druginventory.Store_Connect.common.listeners;

import com.fenrevo.druginventory.Store_Connect.common.messages.MessageWrapper;

/**
 * Listener to notify when data has been received from the other service.
 */
public interface DataReceivedListener {

    /**
     * Called when data has been received.
     *
     * @param messageWrapper The data received from the other service
     */
    public void onDataReceived(MessageWrapper messageWrapper);

}
