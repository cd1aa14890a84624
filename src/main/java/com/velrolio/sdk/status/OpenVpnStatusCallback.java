package com.velrolio.sdk.status;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for status updates. The descriptor string must match the one the remote side
 * uses, so do not change it when renaming the package.
 */
public interface OpenVpnStatusCallback extends IInterface {
    void onStatusUpdate(String level, String state, String localIP, String remoteIP) throws RemoteException;

    public static abstract class Stub extends Binder implements OpenVpnStatusCallback {
        public Stub() {
            attachInterface(this, "com.velrolio.sdk.classes.api.IOpenVPNStatusCallback");
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            String descriptor = "com.velrolio.sdk.classes.api.IOpenVPNStatusCallback";
            // The first call transaction carries four strings, read in the same order the sender
            // wrote them.
            if (code == IBinder.FIRST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
                onStatusUpdate(data.readString(), data.readString(), data.readString(), data.readString());
                return true;
            }
            // Any code other than those two goes to Binder's default handling. The interface
            // transaction is answered by writing the descriptor.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                return super.onTransact(code, data, reply, flags);
            }
            reply.writeString(descriptor);
            return true;
        }
    }
}
