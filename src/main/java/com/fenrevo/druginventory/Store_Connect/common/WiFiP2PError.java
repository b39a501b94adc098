/*
 * Maps a WifiP2pManager failure reason code to one of three values. Any code not listed, such as
 * NO_SERVICE_REQUESTS, falls back to ERROR.
 */
package com.fenrevo.druginventory.Store_Connect.common;

import android.net.wifi.p2p.WifiP2pManager;

/**
 * Why a Wi-Fi Direct request failed (the reason codes of WifiP2pManager.ActionListener).
 */
public enum WiFiP2PError {

    ERROR(WifiP2pManager.ERROR), P2P_NOT_SUPPORTED(WifiP2pManager.P2P_UNSUPPORTED), BUSY(WifiP2pManager.BUSY);

    private final int reason;

    WiFiP2PError(int reason) {
        this.reason = reason;
    }

    public static WiFiP2PError fromReason(int reason) {
        for (WiFiP2PError error : values()) {
            if (error.reason == reason) {
                return error;
            }
        }
        return ERROR;
    }
}
