/*
 * Drives VpnLaunchHelper against the real engine services inside Robolectric. setUp creates the
 * OpenVPN, VpnStateService and Charon services, registers the binders the first two return so the
 * helper's binds connect, and stores one selected profile. runServices then plays Android's part
 * by handing each queued startService intent to the matching service. Tests collect every VPNState
 * reported to the listener given at bind time: collapsed into runs across a connect and a
 * disconnect, or raw while VpnStatus events are fed in directly. The unbind tests check that no
 * state or log reaches the listener once it is unbound.
 */
package com.velrolio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;

import com.velrolio.sdk.classes.core.OpenVPNService;
import com.velrolio.sdk.states.VPNState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VpnLaunchHelperTest {
    private Application app;
    /**
     * Service instances by class name, so runServices can route a started intent to the object
     * that must receive it.
     */
    private final HashMap<String, Service> services = new HashMap<>();
    /**
     * Every state reported to the listener, in order; tests clear it to drop the states reported
     * while binding.
     */
    private final List<VPNState> states = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // What Android does here: the engine services run and answer binds.
        OpenVPNService openVpn = Robolectric.setupService(OpenVPNService.class);
        VpnStateService stateService = Robolectric.setupService(VpnStateService.class);
        services.put(OpenVPNService.class.getName(), openVpn);
        services.put(VpnStateService.class.getName(), stateService);
        Intent openVpnBind = new Intent(app, OpenVPNService.class).setAction(OpenVPNService.START_SERVICE);
        Intent stateBind = new Intent(app, VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(openVpnBind,
                openVpnBind.getComponent(), openVpn.onBind(openVpnBind));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(stateBind,
                stateBind.getComponent(), stateService.onBind(stateBind));
        // No binder is registered for Charon; it appears only in the map, for intents started to
        // it.
        services.put(CharonVpnService.class.getName(), Robolectric.setupService(CharonVpnService.class));

        ProfileManager pm = ProfileManager.getInstance(app);
        // resetProfiles drops anything an earlier test stored, before the single test profile is
        // added and selected.
        pm.resetProfiles(app);
        VpnProfile profile = new VpnProfile("Test");
        profile.mServerName = "vpn.example";
        profile.mPrimaryDns = "vpn.example";
        pm.addProfile(profile);
        pm.setSelectedProfile(app, profile);
    }

    /** Delivers the started services' intents, then runs the main thread. */
    private void runServices() {
        ShadowLooper.idleMainLooper();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Flags are 0 and the start id is 1 every time; a started service missing from the map
            // throws NullPointerException here.
            services.get(started.getComponent().getClassName()).onStartCommand(started, 0, 1);
            // Idling after each delivery lets work posted by onStartCommand run, and that work may
            // queue further starts, which the loop then picks up.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Runs a full session with the given protocol and credentials and returns the reported states
     * with consecutive repeats collapsed, e.g. Connecting, Connecting, Connected becomes
     * Connecting, Connected.
     */
    private List<VPNState> connectAndDisconnect(Proto proto, String username, String password) {
        VpnLaunchHelper helper = VpnLaunchHelper.getInstance();
        helper.setProto(proto);
        helper.setUsername(username);
        helper.setPassword(password);
        helper.bindVpnService(app, states::add);
        runServices();
        // States reported while binding are dropped, so the returned list starts at the connect.
        states.clear();

        helper.applyCredentialsAndStart(app);
        runServices();
        helper.disconnect();
        runServices();
        List<VPNState> changes = new ArrayList<>();
        for (VPNState s : states) {
            // The comparison is by identity, so each constant is kept once per run of repeats.
            if (changes.isEmpty() || changes.get(changes.size() - 1) != s) changes.add(s);
        }
        return changes;
    }

    @Test
    public void openVpnConnectReachesConnectedThenDisconnected() {
        assertEquals(Arrays.asList(VPNState.Connecting, VPNState.Connected, VPNState.Disconnected),
                connectAndDisconnect(Proto.OpenVPN, "key", "secret"));
    }

    @Test
    public void ikev2ConnectReachesConnectedThenDisconnected() {
        assertEquals(Arrays.asList(VPNState.Connecting, VPNState.Connected, VPNState.Disconnected),
                connectAndDisconnect(Proto.IKEv2, "key", "secret"));
    }

    @Test
    public void missingCredentialsEndInConnectionError() {
        // Without credentials, OpenVPN stops at ConnectionError, while IKEv2 also reports
        // Disconnected afterwards.
        assertEquals(Arrays.asList(VPNState.Connecting, VPNState.ConnectionError),
                connectAndDisconnect(Proto.OpenVPN, null, null));
        assertEquals(Arrays.asList(VPNState.Connecting, VPNState.ConnectionError, VPNState.Disconnected),
                connectAndDisconnect(Proto.IKEv2, null, null));
    }

    @Test
    public void openVpnStatusLevelsMapToStates() {
        VpnLaunchHelper.getInstance().setProto(Proto.OpenVPN);
        // The listener is bound but no service is started, so every state below comes straight
        // from the VpnStatus calls.
        VpnLaunchHelper.getInstance().bindVpnService(app, states::add);
        states.clear();
        VpnStatus.ConnectionStatus[] levels = {
                VpnStatus.ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, VpnStatus.ConnectionStatus.LEVEL_CONNECTED,
                VpnStatus.ConnectionStatus.LEVEL_NONETWORK, VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED,
                VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT, VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED};
        for (VpnStatus.ConnectionStatus level : levels) {
            VpnStatus.updateState("STATE", "", 0, level);
        }
        VpnStatus.logError(VpnConstants.PROXY_ERROR, "no proxy");
        VpnStatus.logError(VpnConstants.PROXY_ERROR, "TUN open failed");
        // The exact list is compared, so an extra state from any level or logged line fails the
        // test just as a missing one does.
        assertEquals(Arrays.asList(VPNState.Connecting, VPNState.Connected, VPNState.Disconnected,
                VPNState.ConnectionError, VPNState.Disconnected, VPNState.OpenVPN_ConnectionErrorNeedRestart), states);
    }

    @Test
    public void unbindReleasesTheProtocolBoundWithAfterTheProtocolChanged() {
        VpnLaunchHelper helper = VpnLaunchHelper.getInstance();
        helper.setProto(Proto.OpenVPN);
        android.content.ServiceConnection connection = helper.bindVpnService(app, states::add);
        runServices();
        // The protocol changes between bind and unbind; unbind must still release the OpenVPN
        // listener that was bound, so a later OpenVPN state reaches nobody.
        helper.setProto(Proto.IKEv2);
        helper.unbindVpnService(app, connection);
        states.clear();
        VpnStatus.updateState("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(new ArrayList<VPNState>(), states);
    }

    @Test
    public void unbindBeforeTheServiceConnectedReleasesTheBindingAndListeners() {
        VpnLaunchHelper helper = VpnLaunchHelper.getInstance();
        helper.setProto(Proto.OpenVPN);
        ServiceConnection connection = helper.bindVpnService(app, states::add);
        // The unbind comes straight after the bind, before runServices lets the connection come
        // up.
        helper.unbindVpnService(app, connection);
        // The shadow lists a connection as unbound only if unbindService was called with it.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        states.clear();
        VpnStatus.updateState("CONNECTED", "", 0, VpnStatus.ConnectionStatus.LEVEL_CONNECTED);
        assertEquals(new ArrayList<VPNState>(), states);
    }

    @Test
    public void twoContextsUnboundFromOpenVpnBothStopGettingLogs() {
        VpnLaunchHelper helper = VpnLaunchHelper.getInstance();
        helper.setProto(Proto.OpenVPN);
        // A ContextWrapper forwards its binds to app, so both bindings go through the same shadow
        // while coming from different Context objects.
        Context other = new ContextWrapper(app);
        ServiceConnection first = helper.bindVpnService(app, states::add);
        ServiceConnection second = helper.bindVpnService(other, states::add);
        runServices();
        helper.unbindVpnService(app, first);
        helper.unbindVpnService(other, second);
        states.clear();
        // Logged after both unbinds, this error must reach neither listener.
        VpnStatus.logError(VpnConstants.PROXY_ERROR, "TUN open failed");
        assertEquals(new ArrayList<VPNState>(), states);
    }
}
