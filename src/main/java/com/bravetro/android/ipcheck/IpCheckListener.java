package com.bravetro.android.ipcheck;

/**
 * Interface definition for a callback to be invoked when an IpCheckTask has received the user's IP address.
 */
public interface IpCheckListener {

    /**
     * Called with the IP address seen through the VPN connection, or null if it could not be determined.
     */
    void onIpReceived(String newIp);
}
