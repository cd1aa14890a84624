package com.velrolio.sdk.callbacks;

import com.velrolio.sdk.states.VPNState;

/**
 * Interface for receiving VPN state change callbacks.
 */
public interface VpnStateListener {

    /**
     * Called when the VPN state changes.
     *
     * @param state the current VPN state (see {@link VPNState})
     */
    void onStateChanged(VPNState state);
}
