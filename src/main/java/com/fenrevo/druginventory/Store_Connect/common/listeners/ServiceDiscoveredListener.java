package com.fenrevo.druginventory.Store_Connect.common.listeners;

import com.fenrevo.druginventory.Store_Connect.common.WiFiP2PError;
import com.fenrevo.druginventory.Store_Connect.common.WroupServiceDevice;

import java.util.List;

/**
 * Listener to notify that service has discovered other peers.
 */
public interface ServiceDiscoveredListener {
    /**
     * Called once the service has discovered the desired service.
     *
     * @param wroupServiceDevice Information about the service
     */
    public void onNewServiceDeviceDiscovered(WroupServiceDevice wroupServiceDevice);

    /**
     * Called once the discovery has finished.
     */
    public void onFinishServiceDeviceDiscovered(List<WroupServiceDevice> wroupServiceDevices);

    /**
     * Called once the discovery completed unsuccessfully.
     *
     * @param wiFiP2PError The error of service discovery
     */
    public void onError(WiFiP2PError wiFiP2PError);
}
