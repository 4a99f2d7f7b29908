/*
 * Defines a Binder interface with two calls, sendMessage and stopWebSocket, plus the Stub and
 * Proxy classes that carry those calls between processes. A service subclasses Stub and implements
 * the two methods. A client passes the IBinder it receives to asInterface. In the same process
 * that returns the Stub object itself; otherwise it returns a Proxy. The Proxy writes the
 * interface token and arguments into a Parcel, calls transact with the matching code, then reads
 * back any remote exception and the result. Stub.onTransact does the reverse: it checks the token,
 * reads the arguments, calls the implementation and writes the reply.
 */
package com.welbefen.kit.plugin.android.dev.debug.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWFDebugService extends IInterface {
    public boolean sendMessage(String message)
            throws RemoteException;

    public void stopWebSocket() throws RemoteException;

    public static abstract class Stub extends Binder implements IWFDebugService {
        /**
         * The token written first in every request and checked by enforceInterface on receipt;
         * Proxy and Stub must use the same string or the call is refused.
         */
        private static final String DESCRIPTOR =
                "com.welbefen.kit.plugin.android.dev.debug.wifi.IWFDebugService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWFDebugService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface returns the object that the constructor registered with
            // attachInterface only when the binder lives in this process, so same-process callers
            // skip Parcel marshalling entirely.
            IInterface iin = binder.queryLocalInterface(DESCRIPTOR);
            if ((iin != null) && (iin instanceof IWFDebugService)) {
                return (IWFDebugService) iin;
            }
            return new Stub.Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_sendMessage:
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = sendMessage(data.readString());
                    reply.writeNoException();
                    // A boolean travels as an int, 1 for true and 0 for false; Proxy.sendMessage
                    // treats any nonzero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                case TRANSACTION_stopWebSocket:
                    data.enforceInterface(DESCRIPTOR);
                    stopWebSocket();
                    reply.writeNoException();
                    return true;
            }
            // Codes other than the ones handled here fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Proxy passes these numbers to transact and onTransact switches on them, so both sides
         * must agree on each value.
         */
        static final int TRANSACTION_sendMessage = 1;
        static final int TRANSACTION_stopWebSocket = 2;

        static class Proxy implements IWFDebugService {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public boolean sendMessage(String message)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(message);
                    mRemote.transact(Stub.TRANSACTION_sendMessage, _data, _reply, 0);
                    // readException rethrows locally an exception the remote side recorded, and it
                    // must come before readInt because the reply is read in the same order
                    // onTransact wrote it.
                    _reply.readException();
                    return 0 != _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopWebSocket() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stopWebSocket, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
