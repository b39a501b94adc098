package com.fenrevo.druginventory.Store_Connect.common;

import android.net.wifi.p2p.WifiP2pDevice;

/**
 * A group owner found by the discovery: the device a client connects to.
 */
public class WroupServiceDevice extends WroupDevice {

    public WroupServiceDevice(WifiP2pDevice device) {
        setDeviceName(device.deviceName);
        setDeviceMac(device.deviceAddress);
    }
}
