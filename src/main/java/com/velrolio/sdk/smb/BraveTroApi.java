/*
 * Retrofit interface for the VPN service's app API, where each method maps to one HTTP call under
 * /api. Each returned Call can be run synchronously or enqueued. BraveTroClient builds the
 * implementation, and its interceptor prefixes every Authorization value with "Bearer ", so
 * parameters named bearer take the raw token. Three auth overloads share one POST endpoint and
 * differ only in body type, plus headers for the enterprise form. The config,
 * installation-creation, tenant-check and two of the auth calls send no Authorization header.
 */
package com.velrolio.sdk.smb;

import com.velrolio.sdk.smb.params.AuthParams;
import com.velrolio.sdk.smb.params.EnterpriseAuthParams;
import com.velrolio.sdk.smb.params.InstallationUpdateRequest;
import com.velrolio.sdk.smb.params.LicenseCodeParams;
import com.velrolio.sdk.smb.params.LogoutParams;
import com.velrolio.sdk.smb.response.AppSyncResponse;
import com.velrolio.sdk.smb.response.AuthResponse;
import com.velrolio.sdk.smb.response.BaseResponse;
import com.velrolio.sdk.smb.response.ConfigResponse;
import com.velrolio.sdk.smb.response.EnterpriseAuthResponse;
import com.velrolio.sdk.smb.response.Installation;
import com.velrolio.sdk.smb.response.InstallationResponse;
import com.velrolio.sdk.smb.response.NearestResponse;
import com.velrolio.sdk.smb.response.SettingsResponse;
import com.velrolio.sdk.smb.response.SmartNotificationResponse;
import com.velrolio.sdk.smb.response.TenantCheckResponse;
import com.velrolio.sdk.smb.response.VpnLocationsResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;

public interface BraveTroApi {

    /**
     * Returns no body, so only the HTTP status of the response is meaningful. BraveTroClient.probe
     * executes it synchronously.
     */
    @GET("/api/app/probe")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<Void> probe(@Header("Authorization") String bearer);

    /**
     * Enterprise login: besides the bearer token, it sends an Origin header. The response is read
     * as EnterpriseAuthResponse instead of AuthResponse.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/app/auth")
    Call<EnterpriseAuthResponse> auth(@Header("Authorization") String bearer, @Header("Origin") String origin,
                                      @Body EnterpriseAuthParams params);

    /**
     * This auth overload and the LicenseCodeParams one below post to the same path. Java picks
     * between them by the static type of the body argument.
     */
    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/app/auth")
    Call<AuthResponse> auth(@Body AuthParams authParams);

    /**
     * POST here and DELETE below use the same path: one marks the location as a favourite and the
     * other clears that mark.
     */
    @POST("/api/app/vpnlocations/{vpnLocationId}/favorite")
    Call<BaseResponse> addFavorite(@Header("Authorization") String bearer, @Path("vpnLocationId") String vpnLocationId);

    @DELETE("/api/app/vpnlocations/{vpnLocationId}/favorite")
    Call<BaseResponse> removeFavorite(@Header("Authorization") String bearer, @Path("vpnLocationId") String vpnLocationId);

    @Headers({ "Content-Type: application/json", "Accept: application/json"})
    @POST("/api/app/logout")
    Call<BaseResponse> logout(@Header("Authorization") String bearer, @Body LogoutParams logoutParams);

    /**
     * The filter becomes a path segment. BraveTroClient passes "private" or the head of a caller's
     * queue, which yields paths such as /api/app/vpnlocations/private.
     */
    @GET("/api/app/vpnlocations/{vpnFilter}")
    @Headers({ "Content-Type: application/json", "Accept: application/json"})
    Call<VpnLocationsResponse> vpnLocations(@Header("Authorization") String bearer, @Path("vpnFilter") String vpnFilter);

    @GET("/api/app/vpnlocations/nearest")
    @Headers({ "Content-Type: application/json", "Accept: application/json"})
    Call<NearestResponse> nearest(@Header("Authorization") String bearer);

    /**
     * A GET on the auth path with no body. The status alone tells whether the bearer token is
     * still accepted.
     */
    @GET("/api/app/auth")
    @Headers({ "Content-Type: application/json", "Accept: application/json"})
    Call<Void> loginCheck(@Header("Authorization") String bearer);

    @GET("/api/app/settings")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<SettingsResponse> settings(@Header("Authorization") String bearer);

    /**
     * The If-Modified-Since value is sent exactly as the caller formats it. "Accept-Encoding:
     * none" asks the server not to compress the response.
     */
    @GET("/api/app/sync")
    @Headers({"Content-Type: application/json; charset=utf-8", "Accept-Encoding: none"})
    Call<AppSyncResponse> appSync(@Header("Authorization") String bearer, @Header("If-Modified-Since") String modifiedDate);

    /**
     * Needs no token, so it can run before any login.
     */
    @GET("/api/app/config")
    @Headers({"Content-Type: application/json; charset=utf-8", "Accept: application/json"})
    Call<ConfigResponse> config();

    /**
     * The installation id goes into the path, and the changes go in the JSON body.
     */
    @PUT("/api/app/installations/{installationId}")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<BaseResponse> updateInstallation(  @Header("Authorization") String bearer,
                                            @Path("installationId") String installationId,
                                            @Body InstallationUpdateRequest installationUpdateRequest);

    /**
     * Creates an installation without an Authorization header. BraveTroClient fills the body from
     * the Android context.
     */
    @POST("/api/app/installations")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<InstallationResponse> createInstallation(@Body Installation installation);

    @Headers("Content-Type: application/json; charset=utf-8")
    @POST("/api/app/auth")
    Call<AuthResponse> auth(@Body LicenseCodeParams licenceCodeParams);

    /**
     * Identified only by the Origin header, with no token.
     */
    @GET("/api/tenants/check")
    @Headers("Content-Type: application/json; charset=utf-8")
    Call<TenantCheckResponse> tenantCheck(@Header("Origin") String origin);

    /**
     * Unlike most calls here, it declares no Content-Type or Accept header.
     */
    @GET("/api/app/smartwidgets/first")
    Call<SmartNotificationResponse> smartNotification(@Header("Authorization") String bearer);
}
