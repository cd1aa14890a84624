/*
 * Stand-in for strongSwan's VPN state service (the IKEv2 engine cannot be had here). It holds the
 * connection state and error that CharonVpnService sets, tells the registered listeners of each
 * change on the main thread, and disconnects on request.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;

public class VpnStateService extends Service {

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * strongSwan's enum has more error values, such as UNREACHABLE and GENERIC_ERROR; this stub
     * reports only these.
     */
    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        LOOKUP_FAILED
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayList<VpnStateListener> listeners = new ArrayList<>();
    private State state = State.DISABLED;
    private ErrorState errorState = ErrorState.NO_ERROR;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(VpnStateListener listener) {
        listeners.remove(listener);
    }

    public State getState() {
        return state;
    }

    public ErrorState getErrorState() {
        return errorState;
    }

    /** A new connection starts without the error of the previous one. */
    void startConnection() {
        change(State.CONNECTING, ErrorState.NO_ERROR);
    }

    void setState(State newState) {
        change(newState, null);
    }

    void setError(ErrorState newError) {
        change(null, newError);
    }

    /**
     * Clears the error and takes the connection down: disconnecting, then disabled.
     */
    public void disconnect() {
        if (state == State.DISABLED && errorState == ErrorState.NO_ERROR) {
            return;
        }
        change(State.DISCONNECTING, ErrorState.NO_ERROR);
        change(State.DISABLED, null);
    }

    /** Applies a change (null keeps that part) on the main thread and tells the listeners. */
    private void change(final State newState, final ErrorState newError) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (newState != null) {
                    state = newState;
                }
                if (newError != null) {
                    errorState = newError;
                }
                for (VpnStateListener listener : new ArrayList<>(listeners)) {
                    listener.stateChanged();
                }
            }
        });
    }
}
