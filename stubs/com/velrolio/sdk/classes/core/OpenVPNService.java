/*
 * Stand-in for the OpenVPN engine's VPN service (a native engine that cannot be had here). It takes
 * the start intent of VpnProfile.getStartServiceIntent, answers VpnLaunchHelper's bind and reports
 * its states through VpnStatus: connecting, then connected, or auth failed when the profile carries
 * no credentials; not connected after stopVpn. It moves no traffic.
 */
package com.velrolio.sdk.classes.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.velrolio.sdk.ProfileManager;
import com.velrolio.sdk.VpnProfile;
import com.velrolio.sdk.VpnStatus;

public class OpenVPNService extends VpnService {
    /** Bind action of VpnLaunchHelper: binding with it returns the LocalBinder. */
    public static final String START_SERVICE = "com.bravetro.sdk.openvpn.START_SERVICE";

    public interface Controller {
        /** Stops the running connection; false when none runs. */
        boolean stopVpn(boolean replaceConnection);
    }

    public class LocalBinder extends Binder {
        public OpenVPNService getService() {
            return OpenVPNService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Controller controller;
    private boolean running;

    public Controller getController() {
        return controller;
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return binder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String uuid = intent == null ? null : intent.getStringExtra(VpnProfile.EXTRA_PROFILE_UUID);
        final VpnProfile profile = ProfileManager.getProfile(this, uuid);
        controller = new Controller() {
            @Override
            public boolean stopVpn(boolean replaceConnection) {
                if (!running) {
                    return false;
                }
                running = false;
                report("NOPROCESS", "", VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                return true;
            }
        };
        if (profile == null) {
            report("NOPROCESS", "No profile " + uuid, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
            return START_NOT_STICKY;
        }
        running = true;
        report("WAIT", profile.mServerName + ":" + profile.mServerPort,
                VpnStatus.ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        if (TextUtils.isEmpty(profile.mUsername) || TextUtils.isEmpty(profile.mPassword)) {
            running = false;
            report("AUTH_FAILED", "No credentials", VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED);
        } else {
            report("CONNECTED", profile.mServerName, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        }
        return START_NOT_STICKY;
    }

    /** States arrive on the main thread, in the order reported, after the caller returns. */
    private void report(final String state, final String msg, final VpnStatus.ConnectionStatus level) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                VpnStatus.updateState(state, msg, 0, level);
            }
        });
    }
}
