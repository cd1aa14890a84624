package com.velrolio.sdk.smb.response;

import java.io.Serializable;

/**
 * Common parent of the VPN API's response bodies.
 */
public class BaseResponse implements Serializable {
}
