/*
 * Supplies the stored access key and secret key as the VPN username and password before each
 * connect.
 */
package com.bravetro.android;

import com.velrolio.sdk.VpnLaunchHelper;

public class VpnDispatcherService extends BaseVpnDispatcherService
{
	@Override
	protected void applyCredentials()
	{
		AppSettings.isRememberMe();
		VpnLaunchHelper.getInstance().setUsername(AppSettings.getAccessKey());
		VpnLaunchHelper.getInstance().setPassword(AppSettings.getSecretKey());
	}
}
