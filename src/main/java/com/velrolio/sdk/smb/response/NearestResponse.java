/*
 * Declares no members; every field and method comes from BaseResponse.
 */
package com.velrolio.sdk.smb.response;

public class NearestResponse extends BaseResponse {
}
