/*
 * Client side of a binder interface. asInterface turns a binder into an IRemoteService: the
 * in-process object when there is one, otherwise a Proxy. The Proxy sends each call as a Parcel
 * transaction, tagged with a transaction code, and waits for the reply. Registering and
 * unregistering a callback differ only in that code.
 */
package com.draritia.garrinix;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The key app's licence service, written by hand as the AIDL compiler would (client side only):
 * the caller registers a callback that receives the licence result.
 */
public interface IRemoteService extends IInterface {
    void registerCallback(IRemoteServiceCallback callback) throws RemoteException;

    void unregisterCallback(IRemoteServiceCallback callback) throws RemoteException;

    abstract class Stub {
        /**
         * This string is written as the interface token of every call and looked up by
         * queryLocalInterface. It must match the descriptor the service side checks, or its calls
         * are refused.
         */
        static final String DESCRIPTOR = "com.draritia.garrinix.IRemoteService";
        /**
         * The service tells calls apart only by these codes: registerCallback is the first call
         * code, and unregisterCallback is the next one.
         */
        static final int TRANSACTION_registerCallback = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unregisterCallback = IBinder.FIRST_CALL_TRANSACTION + 1;

        /**
         * Null for a null binder; the local object in the same process, otherwise a proxy.
         */
        public static IRemoteService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // This returns an object only when the binder lives in this process and was attached
            // under DESCRIPTOR. A binder from another process gives null here and is wrapped in a
            // Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IRemoteService) {
                return (IRemoteService) local;
            }
            return new Proxy(obj);
        }

        private static class Proxy implements IRemoteService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void registerCallback(IRemoteServiceCallback callback) throws RemoteException {
                call(TRANSACTION_registerCallback, callback);
            }

            @Override
            public void unregisterCallback(IRemoteServiceCallback callback) throws RemoteException {
                call(TRANSACTION_unregisterCallback, callback);
            }

            /**
             * Writes the token and the callback's binder (a null callback is sent as a null
             * binder), then transacts with flags 0. Flags 0 is not one-way, so the call blocks
             * until the service replies; readException then rethrows any exception the service
             * reported.
             */
            private void call(int code, IRemoteServiceCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeStrongBinder(callback != null ? callback.asBinder() : null);
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
