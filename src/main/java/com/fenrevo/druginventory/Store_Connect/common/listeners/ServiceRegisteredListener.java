package com.fenrevo.druginventory.Store_Connect.common.listeners;

import com.fenrevo.druginventory.Store_Connect.common.WiFiP2PError;

/**
 * Listener to notify that a service has been registered.
 */
public interface ServiceRegisteredListener {
    /**
     * Called once the service was successfully registered.
     */
    public void onSuccessServiceRegistered();

    /**
     * Called once the service registration failed.
     *
     * @param wiFiP2PError The error of service registered
     */
    public void onErrorServiceRegistered(WiFiP2PError wiFiP2PError);
}
