/*
 * A Binder interface with one call, showNotifications, that passes two lists of notifications
 * either directly within a process or marshalled across processes. Stub is the receiving side: it
 * registers under the descriptor string, unpacks incoming transactions and calls the
 * implementation. Proxy is the sending side: it writes the descriptor token and both lists into a
 * Parcel and sends them with the transaction code that both sides share.
 */
package com.calravik.retail.android;

import android.os.RemoteException;

import java.util.List;

public interface IShowNotificationsService extends android.os.IInterface {
    abstract class Stub extends android.os.Binder implements IShowNotificationsService {
        public Stub() {
            // Registering under the descriptor lets queryLocalInterface return this object to
            // callers in the same process.
            this.attachInterface(this, "com.calravik.retail.android.IShowNotificationsService");
        }

        /**
         * A null binder gives null. A local implementation is returned unchanged, which avoids
         * Parcel copies. Any other binder is wrapped in a Proxy.
         */
        public static IShowNotificationsService asInterface(android.os.IBinder obj)  {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface("com.calravik.retail.android.IShowNotificationsService");
            if (((iin != null) && (iin instanceof IShowNotificationsService))) {
                return ((IShowNotificationsService) iin);
            }
            return new Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.calravik.retail.android.IShowNotificationsService");
                    return true;
                }
                case Stub.TRANSACTION_showNotifications: {
                    // enforceInterface checks the token that the Proxy wrote. The lists are then
                    // read in the order the Proxy writes them, filtered first and then allowed.
                    // Changing the order on only one side would swap the two lists.
                    data.enforceInterface("com.calravik.retail.android.IShowNotificationsService");
                    List<FilterableNotification> filtered = data.createTypedArrayList(FilterableNotification.CREATOR);
                    List<FilterableNotification> allowed = data.createTypedArrayList(FilterableNotification.CREATOR);
                    this.showNotifications(filtered, allowed);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        public static class Proxy implements IShowNotificationsService {
            public android.os.IBinder remote;

            public Proxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void showNotifications(List<FilterableNotification> filtered,
                                        List<FilterableNotification> allowed)
                    throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.calravik.retail.android.IShowNotificationsService");
                    _data.writeTypedList(filtered);
                    _data.writeTypedList(allowed);
                    // Flag 0 makes the call wait for the reply. readException then rethrows any
                    // exception reported by the remote side.
                    remote.transact(Stub.TRANSACTION_showNotifications, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Stub and Proxy must use this same code. Any other value falls through to
         * super.onTransact.
         */
        static final int TRANSACTION_showNotifications = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
    }

    void showNotifications(List<FilterableNotification> filtered,
                           List<FilterableNotification> allowed)
            throws RemoteException;
}
