/*
 * Apart from ConnectionError, an OpenVPN failure needing a restart has its own value.
 */
package com.velrolio.sdk.states;

/**
 * The connection states reported to a VpnStateListener.
 */
public enum VPNState {
    Unknown,
    Disconnected,
    Connecting,
    Connected,
    ConnectionError,
    OpenVPN_ConnectionErrorNeedRestart
}
