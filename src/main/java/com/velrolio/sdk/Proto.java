/*
 * Two constants; valueOf and name() use these exact spellings.
 */
package com.velrolio.sdk;

/**
 * The tunnel protocols VpnLaunchHelper can start.
 */
public enum Proto {
    OpenVPN,
    IKEv2
}
