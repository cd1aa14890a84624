package com.velrolio.sdk;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.bravetro.android.utils.IpRange;
import com.webroot.mobile.wifisecurity.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NullVPNService extends VpnService
{
	public static int notificationId = 12347;
	/**
	 * Static so the static stop helpers can close it; onStartCommand replaces it on every
	 * successful start.
	 */
	private static ParcelFileDescriptor vpnInterface;
	private static boolean excludeRoutes = false;
	private static String vpnAddress = "192.168.253.1";
	public static String excludeCommandExtra = "VPN_CMD_NULL_EXCLUDE";
	private static NullVPNService instance;
	private PendingIntent configureIntent;
	
	public static void dismissNotification(Context context)
	{
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(ns);
		mNotificationManager.cancel(notificationId);
		Log.d("NullVPNService", "Notify: closed message");
	}
	
	/**
	 * If no interface was ever stored, close() throws NullPointerException, which the catch only
	 * logs.
	 */
	public static void stopVpnService(Context context)
	{
		Log.e("NullVPNService", "stopping self in stop()");
		context.stopService(new Intent(context, NullVPNService.class));
		try {
			vpnInterface.close();
		} catch (Exception e) {
			Log.e("NullVPNService", "nullvpn wasn't running? (or interface was null)");
		}
	}
		
	@Override
	public void onDestroy()
	{
		dismissNotification(getApplicationContext());
		Log.e("NullVPNService", "onDestroy() called!");
		closeVpnInterface();
		instance = null;
	}
		
	private static void closeVpnInterface()
	{
		try {
			if (vpnInterface != null) vpnInterface.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		Log.d("NullVPNService", "onStartCommand");
		
		//set up the builder for the virtual interface
        Builder builder = new Builder();
		ParcelFileDescriptor established = null;
		try {
			// The session is named after the app string resource, and the interface gets a /24
			// address.
			builder.setSession(getString(R.string.app_name)).setConfigureIntent(configureIntent).addAddress(vpnAddress, 24);
			if (excludeRoutes)
			{
				//guess block address
				
				String bypassIp = intent.getExtras().getString(excludeCommandExtra);
				bypassIp = bypassIp.substring(0,bypassIp.lastIndexOf("."));
				String startBlock = bypassIp + ".1";
				String endBlock = bypassIp + ".254";
				Log.d("NullVPNService", "Routing outside of "+startBlock+" and "+endBlock);
				List<String> blockCidr = new ArrayList<String>();
				blockCidr.addAll(IpRange.rangeToCidrs("0.0.0.0",startBlock));
				blockCidr.addAll(IpRange.rangeToCidrs(endBlock, "255.255.255.255"));
				for (String block : blockCidr)
				{
					Log.d("NullVPNService", "Route: "+block);
					// Each block is "address/prefix"; a malformed block throws, the catch below
					// leaves established null, and the service stops.
					builder.addRoute(block.split("/")[0],Integer.parseInt(block.split("/")[1]));
				}
			}
			else
			{
				// A /0 route sends all IPv4 traffic into the interface.
				builder.addRoute("0.0.0.0", 0);
				//keep this app's own traffic out of the VPN interface
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					// Excludes this app's own package so its traffic goes around the VPN.
					builder.addDisallowedApplication(getApplicationContext().getPackageName());
				}
				else
				{
					Log.e("NullVPNService", "*** WARNING: can't use addDisallowedApplication() on API level <21");
				}
			}
			//engage the virtual interface
			instance = this;
			// Null when the VPN consent is missing or was revoked.
			established = builder.establish();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// establish() also fails this way if an exception occurred earlier in the try block.
		if (established == null)
		{
			// No interface, so nothing is locked: the service stops rather than report a start.
			stopSelf();
			// START_NOT_STICKY keeps the system from restarting a service that has no interface.
			return START_NOT_STICKY;
		}
		// A new interface replaces the previous one, which is closed.
		closeVpnInterface();
		vpnInterface = established;

		Log.e("NullVPNService", "Started nullvpn");
		// START_STICKY asks the system to recreate the service if it is killed.
		return START_STICKY;
	}
}
