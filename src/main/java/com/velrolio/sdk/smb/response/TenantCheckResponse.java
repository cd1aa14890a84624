/*
 * No members of its own; all behavior is inherited from BaseResponse.
 */
package com.velrolio.sdk.smb.response;

public class TenantCheckResponse extends BaseResponse {
}
