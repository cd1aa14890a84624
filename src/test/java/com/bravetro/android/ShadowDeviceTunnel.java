/*
 * Takes the place of VpnConnectionUtils.isVpnActive in tests. It reports a tunnel as up when
 * OpenVPN's last reported level is LEVEL_CONNECTED or when the bound strongSwan service is
 * CONNECTED. Everything it knows is kept in statics. The first call made under a new test
 * application registers fresh listeners and drops whatever the previous application's engines
 * reported.
 */
package com.bravetro.android;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.bravetro.android.utils.VpnConnectionUtils;
import com.velrolio.sdk.VpnStatus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.strongswan.android.logic.VpnStateService;

/**
 * Stands in for the device's network interface table, where tun0 is listed while a tunnel is up.
 * The engines' stand-ins create no interface on this host, so VpnConnectionUtils.isVpnActive is
 * answered from what they report: OpenVPN's level in VpnStatus, strongSwan's state in its
 * VpnStateService. Each test's application is a new device, whose table starts without tun0.
 * Listed in a test's {@code @Config(shadows)}, Robolectric instruments VpnConnectionUtils for it.
 */
@Implements(VpnConnectionUtils.class)
public class ShadowDeviceTunnel {
    /**
     * The application the statics were last set up for, compared by identity so that a new test's
     * application triggers boot.
     */
    private static Context device;
    /**
     * A new wrapper is created for each device and used as the listener key, so removal only takes
     * away the previous device's registration.
     */
    private static Context statusKey;
    private static boolean openVpnConnected;
    private static VpnStateService strongSwan;

    @Implementation
    public static boolean isVpnActive(Context context) {
        // Setup is lazy: Robolectric creates a new application for each test, and the identity
        // check catches the change on the first query.
        if (device != RuntimeEnvironment.getApplication()) {
            boot(RuntimeEnvironment.getApplication());
        }
        return openVpnConnected
                || (strongSwan != null && strongSwan.getState() == VpnStateService.State.CONNECTED);
    }

    /**
     * Listens to both engines of a new device. Every connect asks isVpnActive first, so this runs
     * before an engine of the device reports.
     */
    private static void boot(Context newDevice) {
        device = newDevice;
        if (statusKey != null) {
            VpnStatus.removeStateListener(statusKey);
        }
        statusKey = new ContextWrapper(newDevice);
        VpnStatus.addStateListener(statusKey, (state, message, resId, level) ->
                openVpnConnected = level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        // That call handed over the last level, which an earlier device reported.
        openVpnConnected = false;

        // Cleared before binding, so the previous device's service is not consulted while the new
        // bind is still pending.
        strongSwan = null;
        newDevice.bindService(new Intent(newDevice, VpnStateService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A bind that completes for an earlier device is ignored, so a stale service
                // cannot replace the current one.
                if (device == newDevice && service instanceof VpnStateService.LocalBinder) {
                    strongSwan = ((VpnStateService.LocalBinder) service).getService();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, only OpenVPN's level decides the answer until a rebind.
                strongSwan = null;
            }
        }, Context.BIND_AUTO_CREATE);
    }
}
