/*
 * Declares nothing beyond BaseResponse, whose members serve every enterprise authentication reply.
 */
package com.velrolio.sdk.smb.response;

public class EnterpriseAuthResponse extends BaseResponse {
}
