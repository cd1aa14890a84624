/*
 * An empty subclass, so these replies share BaseResponse's shape exactly.
 */
package com.velrolio.sdk.smb.response;

public class SmartNotificationResponse extends BaseResponse {
}
