/*
 * Stand-in for strongSwan's IKEv2 VPN service (the charon daemon cannot be had here). It takes the
 * "username", "gateway" and "password" extras of its start intent and drives VpnStateService:
 * connecting, then connected, or an error when the credentials or the gateway are missing. It
 * moves no traffic.
 */
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.IBinder;
import android.text.TextUtils;

public class CharonVpnService extends VpnService {
    private VpnStateService stateService;
    private Intent pending;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            stateService = ((VpnStateService.LocalBinder) service).getService();
            if (pending != null) {
                connect(pending);
                pending = null;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            stateService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        bindService(new Intent(this, VpnStateService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (stateService == null) {
                pending = intent;
            } else {
                connect(intent);
            }
        }
        return START_NOT_STICKY;
    }

    private void connect(Intent intent) {
        String username = intent.getStringExtra("username");
        String gateway = intent.getStringExtra("gateway");
        String password = intent.getStringExtra("password");

        stateService.startConnection();
        if (TextUtils.isEmpty(gateway)) {
            stateService.setError(VpnStateService.ErrorState.LOOKUP_FAILED);
        } else if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            stateService.setError(VpnStateService.ErrorState.AUTH_FAILED);
        } else {
            stateService.setState(VpnStateService.State.CONNECTED);
        }
    }
}
