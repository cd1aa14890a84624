/*
 * Static hub that remembers the last reported state and fans reports out to listeners. Engines
 * call updateState and logError; state listeners are kept one per Context and get the remembered
 * state when registered, while a log line goes only to the listeners present when it is logged.
 * The listener collections are guarded by the class lock, and notifications run on the reporting
 * thread over a snapshot of the listeners.
 */
package com.velrolio.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Status hub of the VPN engines: they report their connection state and log lines here, and the
 * listeners registered by VpnLaunchHelper receive them. A state listener is kept per context and
 * gets the last state as soon as it is added.
 */
public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NONETWORK,
        LEVEL_NOTCONNECTED,
        LEVEL_AUTH_FAILED,
        LEVEL_WAITING_FOR_USER_INPUT
    }

    public enum LogLevel {
        ERROR
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    public interface LogListener {
        void newLog(LogItem logItem);
    }

    /**
     * One log line: a string resource with its format arguments.
     */
    public static class LogItem {
        private final LogLevel level;
        private final int resId;
        private final Object[] args;

        public LogItem(LogLevel level, int resId, Object... args) {
            this.level = level;
            this.resId = resId;
            this.args = args;
        }

        public LogLevel getLogLevel() {
            return level;
        }

        /**
         * The stored arguments fill the resource's format specifiers, so their number and types
         * must match it.
         */
        public String getString(Context context) {
            return context.getString(resId, args);
        }
    }

    /**
     * Adding again with the same context replaces the old listener but keeps its position; removal
     * is by context, and listeners are notified in insertion order.
     */
    private static final LinkedHashMap<Context, StateListener> stateListeners = new LinkedHashMap<>();
    private static final ArrayList<LogListener> logListeners = new ArrayList<>();

    private static String launchMode;
    /**
     * These values reach listeners added before any update, so a new listener first sees NOPROCESS
     * at LEVEL_NOTCONNECTED.
     */
    private static String lastState = "NOPROCESS";
    private static String lastMessage = "";
    private static int lastResId = 0;
    private static ConnectionStatus lastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static synchronized void setLaunchMode(String mode) {
        launchMode = mode;
    }

    public static synchronized void addStateListener(Context context, StateListener listener) {
        stateListeners.put(context, listener);
        // This callback runs on the caller's thread while the class lock is held, so the listener
        // must not wait here on another thread that calls into VpnStatus.
        listener.updateState(lastState, lastMessage, lastResId, lastLevel);
    }

    public static synchronized void removeStateListener(Context context) {
        stateListeners.remove(context);
    }

    public static synchronized void addLogListener(LogListener listener) {
        logListeners.add(listener);
    }

    public static synchronized void removeLogListener(LogListener listener) {
        logListeners.remove(listener);
    }

    public static void updateState(String state, String msg, int resId, ConnectionStatus level) {
        ArrayList<StateListener> listeners;
        // State and snapshot are taken together under the lock; listeners run outside it, so a
        // callback may add or remove listeners without ConcurrentModificationException, and the
        // new set applies from the next update.
        synchronized (VpnStatus.class) {
            lastState = state;
            lastMessage = msg;
            lastResId = resId;
            lastLevel = level;
            listeners = new ArrayList<>(stateListeners.values());
        }
        Log.i("VpnStatus", state + " " + msg + " (" + level + ")");
        for (StateListener listener : listeners) {
            listener.updateState(state, msg, resId, level);
        }
    }

    public static void logError(int resId, Object... args) {
        newLog(new LogItem(LogLevel.ERROR, resId, args));
    }

    private static void newLog(LogItem item) {
        ArrayList<LogListener> listeners;
        synchronized (VpnStatus.class) {
            listeners = new ArrayList<>(logListeners);
        }
        for (LogListener listener : listeners) {
            listener.newLog(item);
        }
    }
}
