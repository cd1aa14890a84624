package com.bravetro.android.views.drawer;

/**
 * Listener type that ProtocolDrawerItem keeps a list of; nothing in the app calls one yet, so it
 * declares no method.
 */
public interface ProtocolChangeListener {
}
