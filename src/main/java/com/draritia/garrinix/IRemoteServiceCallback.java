package com.draritia.garrinix;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback the key app's licence service calls with the licence result (0 success,
 * 1 postponed, 2 denied), written by hand as the AIDL compiler would (receiving side only).
 */
public interface IRemoteServiceCallback extends IInterface {
    void onLicenseResult(int result) throws RemoteException;

    abstract class Stub extends Binder implements IRemoteServiceCallback {
        static final String DESCRIPTOR = "com.draritia.garrinix.IRemoteServiceCallback";
        static final int TRANSACTION_onLicenseResult = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_onLicenseResult) {
                data.enforceInterface(DESCRIPTOR);
                onLicenseResult(data.readInt());
                if (reply != null) {
                    reply.writeNoException();
                }
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
