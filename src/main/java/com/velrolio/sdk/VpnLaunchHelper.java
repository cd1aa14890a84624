/*
 * Starts, watches and stops a VPN tunnel over OpenVPN or IKEv2 (strongSwan), with one shared
 * singleton holding the credentials, the chosen protocol and connection timing.
 * applyCredentialsAndStart copies the credentials into the selected profile and starts the service
 * for the current protocol. bindVpnService binds a caller's context to that protocol's state
 * service and turns its state changes into VPNState callbacks. unbindVpnService undoes one such
 * binding. Static maps record which contexts are bound per protocol, which protocol each returned
 * connection used, and each context's listeners, so getInstance must run before any binding call
 * creates or reads them.
 */
package com.velrolio.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.velrolio.sdk.callbacks.VpnStateListener;
import com.velrolio.sdk.classes.core.OpenVPNService;
import com.velrolio.sdk.states.VPNState;

import java.lang.ref.WeakReference;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.WeakHashMap;

import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

/**
 * Singleton: the constructor is private, so the only instance is the one getInstance creates.
 */
public class VpnLaunchHelper {
    private static VpnLaunchHelper instance;

    private String username;
    private String password;
    private String gateway;
    private Proto proto;
    /**
     * Set by disconnect to the moment of stopping; getElapsedTime subtracts connectedAt from it.
     */
    private long lastActiveTime;
    private Class serviceClass;
    /**
     * Zero means no connection has been reached in the current attempt. The first Connected state
     * sets it, and each Connecting state resets it to zero.
     */
    private long connectedAt;

    /**
     * Keyed by context so unbindVpnService can pass the exact listener object registered at bind
     * time to VpnStatus.removeLogListener.
     */
    private static final HashMap<Context, VpnStatus.LogListener> openVpnLogListeners = new HashMap<>();
    /**
     * Assigned when the OpenVPN service connects and cleared when it disconnects; disconnect only
     * stops OpenVPN while this is non-null.
     */
    private static OpenVPNService openVpnService;
    /**
     * Null until getInstance creates it; holds the one IKEv2 listener registered for each context.
     */
    private static HashMap<Context, VpnStateService.VpnStateListener> ikev2Listeners;
    private static VpnStateService ikev2Service;
    private static Context appContext;
    // Contexts currently bound to the service of each protocol
    private static HashMap<Proto, ArrayList<WeakReference<Context>>> connectedContexts;
    // The protocol each returned connection was bound with
    private static final WeakHashMap<ServiceConnection, Proto> boundProtos = new WeakHashMap<>();

    private VpnLaunchHelper() {}

    /**
     * Matches by identity on each weak reference's referent. Throws if getInstance has not yet
     * created connectedContexts.
     */
    private void removeContext(Context context, Proto proto) {
        for (int i = 0; i < connectedContexts.get(proto).size(); i++) {
            if (connectedContexts.get(proto).get(i).get() == context) {
                connectedContexts.get(proto).remove(i);
            }
        }
    }

    /**
     * Stores the date as epoch milliseconds. commit writes synchronously before returning.
     */
    public static void saveConfigsUpdatedAt(Context context, Date date) {
        SharedPreferences prefs = context.getSharedPreferences("com.bravetro", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("vpnConfigsUpdatedAt", date.getTime());
        editor.commit();
    }

    /**
     * The launch mode is set before the intent is built; if the profile yields no intent, no
     * service is started.
     */
    public static void startOpenVpn(VpnProfile profile, Context context) {
        VpnStatus.setLaunchMode(VpnConstants.OPENVPN);

        Intent intent = profile.getStartServiceIntent(context, OpenVPNService.class);
        if (intent != null) {
            context.startService(intent);
        }
    }

    public static void startStrongSwan(VpnProfile profile, Context context) {
        Log.e("VPNLaunchHelper", "Starting StrongSwan VPN");

        // Security.addProvider returns -1 without adding when a provider of the same name is
        // already installed, so repeated starts do not stack providers.
        Security.addProvider(new LocalCertificateKeyStoreProvider());

        // CharonVpnService receives the username, gateway and password as intent extras under
        // these keys.
        Bundle bundle = new Bundle();
        bundle.putString("username", profile.mUsername);

        // The alternate server is used only when enabled and present
        String server = profile.mUseAlternateDns && profile.mAlternateDns != null ? profile.mAlternateDns : profile.mPrimaryDns;
        bundle.putString("gateway", server);
        bundle.putString("password", profile.mPassword);
        Intent intent = new Intent(context, CharonVpnService.class);
        intent.putExtras(bundle);
        context.startService(intent);

        Log.e("VPNLaunchHelper", "Started service");
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The whole body holds the class lock. The first call creates the instance, the IKEv2 listener
     * map, and an empty bound-context list for both OpenVPN and IKEv2. Later calls return that
     * same instance. addContext, removeContext and isContextBound call get(proto) on these lists
     * and would throw before this has run.
     */
    public static VpnLaunchHelper getInstance() {
        synchronized (VpnLaunchHelper.class) {
            if (VpnLaunchHelper.instance == null) {
                synchronized (VpnLaunchHelper.class) {
                    if (VpnLaunchHelper.instance == null) {
                        VpnLaunchHelper.instance = new VpnLaunchHelper();
                        VpnLaunchHelper.ikev2Listeners = new HashMap<Context, VpnStateService.VpnStateListener>();

                        connectedContexts = new HashMap<>();
                        connectedContexts.put(Proto.OpenVPN, new ArrayList<WeakReference<Context>>());
                        connectedContexts.put(Proto.IKEv2, new ArrayList<WeakReference<Context>>());
                    }
                }
            }
            return VpnLaunchHelper.instance;
        }
    }

    public static void setAppContext(Context newAppContext) {
        appContext = newAppContext;
    }

    private void addContext(Context context, Proto proto) {
        // Keeps each context at most once per protocol list.
        if (isContextBound(context, proto)) return;
        connectedContexts.get(proto).add(new WeakReference<>(context));
    }

    private void setConnectedAt(long connectedAt) {
        this.connectedAt = connectedAt;
    }

    public void setProto(Proto proto) {
        this.proto = proto;
    }

    public void setServiceClass(Class serviceClass) {
        this.serviceClass = serviceClass;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Does nothing when no protocol is set or when the connection is not one bindVpnService
     * returned, or is already unbound.
     */
    public void unbindVpnService(final Context context, ServiceConnection serviceConnection) {
        if (getProto() == null) return;

        Log.d("Tunnelkit", "unbindVpnService, proto: " + getProto() + ", " + context);

        // A known connection is unbound under the protocol it was bound with. For example, a
        // connection bound while the protocol was OpenVPN still takes the OpenVPN branch after
        // setProto(IKEv2). An unknown connection falls back to the current protocol, then fails
        // the remove check below.
        Proto boundProto = boundProtos.containsKey(serviceConnection) ? boundProtos.get(serviceConnection) : getProto();
        switch (boundProto) {
            case OpenVPN:
                // Removing the entry first means a second unbind of the same connection skips
                // unbindService, which throws IllegalArgumentException for a connection that is
                // not registered.
                if (boundProtos.remove(serviceConnection) != null) {
                    context.unbindService(serviceConnection);
                    VpnStatus.removeStateListener(context);
                    VpnStatus.removeLogListener(openVpnLogListeners.remove(context));
                    removeContext(context, Proto.OpenVPN);

                    Log.d("Tunnelkit", "unbound OpenVPN");
                }
                break;
            case IKEv2:
                if (boundProtos.remove(serviceConnection) != null) {
                    context.unbindService(serviceConnection);

                    // The IKEv2 service may never have connected, or its listener may not yet be
                    // stored if onServiceConnected has not run.
                    if (ikev2Service != null && ikev2Listeners.get(context) != null) {
                        ikev2Service.unregisterListener(ikev2Listeners.get(context));
                    }
                    ikev2Listeners.remove(context);
                    removeContext(context, Proto.IKEv2);

                    Log.d("Tunnelkit", "unbound IKEv2");
                }
                break;
        }
    }

    /**
     * Returns a new connection only when the context is not already recorded as bound for the
     * current protocol, and null otherwise. setProto must be called first, because switching on a
     * null protocol throws NullPointerException.
     */
    public ServiceConnection bindVpnService(final Context context, final VpnStateListener stateListener) {
        Log.d("Tunnelkit", "bindVpnService, proto: " + getProto() + ", " + context);

        switch (getProto()) {
            case OpenVPN: {
                if (!isContextBound(context, Proto.OpenVPN)) {
                    ServiceConnection serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                            openVpnService = ((OpenVPNService.LocalBinder) iBinder).getService();
                            // The context counts as bound only once the service has actually
                            // connected, which happens after bindService returns.
                            addContext(context, Proto.OpenVPN);
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName componentName) {
                            openVpnService = null;
                            removeContext(context, Proto.OpenVPN);
                        }
                    };

                    VpnStatus.StateListener openVpnStatusListener = new VpnStatus.StateListener() {
                        @Override
                        public void updateState(String state, String logMessage, int localizedResId, VpnStatus.ConnectionStatus connectionStatus) {
                            // Status levels not listed here produce no callback.
                            switch (connectionStatus) {
                                case LEVEL_CONNECTED:
                                    // Only the first Connected update sets the time, so repeated
                                    // Connected updates leave it unchanged. For example,
                                    // connecting, then connected at 1000, then stopped at 61000
                                    // gives an elapsed time of 60000.
                                    if (getConnectedAt() == 0) {
                                        setConnectedAt(System.currentTimeMillis());
                                    }
                                    stateListener.onStateChanged(VPNState.Connected);
                                    break;
                                case LEVEL_NOTCONNECTED:
                                    stateListener.onStateChanged(VPNState.Disconnected);
                                    break;
                                case LEVEL_CONNECTING_NO_SERVER_REPLY_YET:
                                case LEVEL_CONNECTING_SERVER_REPLIED:
                                    setConnectedAt(0);
                                    stateListener.onStateChanged(VPNState.Connecting);
                                    break;
                                case LEVEL_AUTH_FAILED:
                                    stateListener.onStateChanged(VPNState.ConnectionError);
                                    break;
                                case LEVEL_NONETWORK:
                                    stateListener.onStateChanged(VPNState.Disconnected);
                                    break;
                            }
                        }
                    };

                    VpnStatus.LogListener openVpnLogListener = new VpnStatus.LogListener() {
                        @Override
                        public void newLog(VpnStatus.LogItem logitem) {
                            // Only ERROR-level log lines whose text contains "TUN" report the
                            // restart-needed state; other errors are ignored here.
                            if (logitem.getLogLevel() == VpnStatus.LogLevel.ERROR) {
                                if (logitem.getString(context).contains("TUN")) {
                                    stateListener.onStateChanged(VPNState.OpenVPN_ConnectionErrorNeedRestart);
                                }
                            }
                        }
                    };

                    Intent intent = new Intent(context, OpenVPNService.class);
                    intent.setAction(OpenVPNService.START_SERVICE);
                    // BIND_AUTO_CREATE creates the service if it is not running. bindService
                    // returns at once, and onServiceConnected follows later.
                    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    Log.d("Tunnelkit", "bound OpenVpn");

                    // Both listeners are kept per context, so unbindVpnService removes this
                    // context's own.
                    VpnStatus.addStateListener(context, openVpnStatusListener);
                    VpnStatus.addLogListener(openVpnLogListener);
                    openVpnLogListeners.put(context, openVpnLogListener);

                    // Recorded so that unbindVpnService can tell which protocol this connection
                    // belongs to.
                    boundProtos.put(serviceConnection, Proto.OpenVPN);
                    return serviceConnection;
                }
            }
            // Reached only when the context was already bound, leading to the null return.
            break;
            case IKEv2: {
                if (!isContextBound(context, Proto.IKEv2)) {
                    ServiceConnection serviceConnection = new ServiceConnection() {
                        @Override
                        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                            // If the service reconnects, this context's earlier listener is
                            // unregistered first, so two listeners do not both drive
                            // stateListener.
                            if (ikev2Listeners.get(context) != null && ikev2Service != null) {
                                ikev2Service.unregisterListener(ikev2Listeners.get(context));
                            }

                            ikev2Service = ((VpnStateService.LocalBinder) iBinder).getService();
                            addContext(context, Proto.IKEv2);

                            VpnStateService.VpnStateListener listener = new VpnStateService.VpnStateListener() {
                                @Override
                                public void stateChanged() {
                                    // The state is read fresh from the service on every change
                                    // notification.
                                    VpnStateService.State state = ikev2Service.getState();

                                    switch (state) {
                                        case CONNECTED:
                                            if (getConnectedAt() == 0) {
                                                setConnectedAt(System.currentTimeMillis());
                                            }
                                            stateListener.onStateChanged(VPNState.Connected);
                                            break;
                                        case CONNECTING:
                                            setConnectedAt(0L);
                                            stateListener.onStateChanged(VPNState.Connecting);
                                            break;
                                        case DISABLED:
                                        case DISCONNECTING:
                                            stateListener.onStateChanged(VPNState.Disconnected);
                                            break;
                                    }

                                    // The error check runs after the state mapping, so one change
                                    // can report, for example, Connecting and then
                                    // ConnectionError. Any error other than NO_ERROR also
                                    // disconnects.
                                    VpnStateService.ErrorState errorState = ikev2Service.getErrorState();
                                    if (errorState != VpnStateService.ErrorState.NO_ERROR) {
                                        Log.e("Tunnelkit", "Ikev2 error: " + errorState);

                                        ikev2Service.disconnect();
                                        stateListener.onStateChanged(VPNState.ConnectionError);
                                    }
                                }
                            };

                            ikev2Service.registerListener(listener);
                            // Called once right away so the caller learns the current state
                            // without waiting for the next change.
                            listener.stateChanged();

                            ikev2Listeners.put(context, listener);
                        }

                        @Override
                        public void onServiceDisconnected(ComponentName componentName) {
                            // Only the bound-context record is dropped here; the listener stays in
                            // ikev2Listeners until unbindVpnService.
                            removeContext(context, Proto.IKEv2);
                        }
                    };

                    Intent intent = new Intent(context, VpnStateService.class);
                    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                    Log.d("Tunnelkit", "bound IKEv2");

                    boundProtos.put(serviceConnection, Proto.IKEv2);
                    return serviceConnection;
                }
            }
            break;
        }

        return null;
    }

    /**
     * Writes the credentials into the selected profile and into the profile looked up by its UUID,
     * then starts the selected profile with the current protocol. A null protocol throws at the
     * switch.
     */
    public void applyCredentialsAndStart(Context context) {
        ProfileManager.getInstance(context).getSelectedProfile().mUsername = getUsername();
        ProfileManager.getInstance(context).getSelectedProfile().mPassword = getPassword();

        VpnProfile vpnProfile = ProfileManager.getProfile(context, ProfileManager.getInstance(context).getSelectedProfile().getUUID());
        vpnProfile.mUsername = getUsername();
        vpnProfile.mPassword = getPassword();

        switch (getProto()) {
            case OpenVPN:
                startOpenVpn(ProfileManager.getInstance(context).getSelectedProfile(), context);
                break;

            case IKEv2:
                startStrongSwan(ProfileManager.getInstance(context).getSelectedProfile(), context);
                break;
        }
    }

    public boolean disconnect() {
        if (getProto() == null) return true;

        // Recorded before stopping, so getElapsedTime measures up to this call.
        setLastActiveTime(System.currentTimeMillis());

        switch (getProto()) {
            case OpenVPN:
                if (openVpnService != null && openVpnService.getController() != null) {
                    // Only this path returns the stop call's own result. Every other path,
                    // including no protocol, no bound service or IKEv2, returns true.
                    return openVpnService.getController().stopVpn(false);
                }
                break;

            case IKEv2:
                if (ikev2Service != null) {
                    ikev2Service.disconnect();
                }
                break;
        }

        return true;
    }

    /**
     * With connectedAt 1000 and lastActiveTime 61000 this gives 60000. When connectedAt is still
     * zero, the result is lastActiveTime itself.
     */
    public long getElapsedTime() {
        return getLastActiveTime() - getConnectedAt();
    }

    public long getConnectedAt() {
        return connectedAt;
    }

    public Class getServiceClass() {
        return serviceClass;
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public String getPassword() {
        return password;
    }

    public Proto getProto() {
        return proto;
    }

    public String getGateway() {
        return gateway;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Linear scan by identity over the weak references in that protocol's list. Throws if
     * getInstance has not yet run.
     */
    public boolean isContextBound(Context context, Proto proto) {
        for (int i = 0; i < connectedContexts.get(proto).size(); i++) {
            if (connectedContexts.get(proto).get(i).get() == context) {
                return true;
            }
        }

        return false;
    }

    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
