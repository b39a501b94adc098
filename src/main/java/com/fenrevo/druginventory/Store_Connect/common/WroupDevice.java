package com.fenrevo.druginventory.Store_Connect.common;

/**
 * A device of the Store Connect group: its Wi-Fi Direct name and address, and the address
 * its messages come from.
 */
public class WroupDevice {

    private String deviceName;
    private String deviceMac;
    private String deviceServerSocketIP;

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceMac() {
        return deviceMac;
    }

    public void setDeviceMac(String deviceMac) {
        this.deviceMac = deviceMac;
    }

    public String getDeviceServerSocketIP() {
        return deviceServerSocketIP;
    }

    public void setDeviceServerSocketIP(String deviceServerSocketIP) {
        this.deviceServerSocketIP = deviceServerSocketIP;
    }
}
