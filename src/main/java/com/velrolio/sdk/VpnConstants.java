/*
 * Shared SDK constants: a launch-mode string and the string resource id of proxy errors.
 */
package com.velrolio.sdk;

import com.webroot.mobile.wifisecurity.R;

public class VpnConstants {
    /** Launch mode of the OpenVPN engine, handed to VpnStatus.setLaunchMode. */
    public static final String OPENVPN = "OPENVPN";

    /** Message resource of a failed proxy lookup; takes the failure's text. */
    public static final int PROXY_ERROR = R.string.proxy_error;
}
