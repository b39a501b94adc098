package com.fenrevo.druginventory.Store_Connect.common.listeners;

import android.net.wifi.p2p.WifiP2pInfo;

/**
 * Listener to notify that a Peer To Peer connection has been established.
 */
public interface PeerConnectedListener {

    /**
     * Called when a peer connection has been established.
     *
     * @param wifiP2pInfo Information about a WiFi P2p connection
     */
    public void onPeerConnected(WifiP2pInfo wifiP2pInfo);

}
