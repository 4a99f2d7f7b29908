/*
 * Binder IPC contract with one call, deliverMessage, which passes a single string to the process
 * implementing MXInterfaceStub. The Proxy writes the interface token and the string into a Parcel
 * and sends TRANSACTION_deliverMessage. onTransact enforces the same token, reads the string,
 * calls deliverMessage and writes an empty exception header. asInterface returns the local object
 * when the binder lives in the same process, and otherwise wraps it in a Proxy.
 */
package com.welbefen.kit;

public interface MXInterface2 extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class MXInterfaceStub extends android.os.Binder implements MXInterface2 {
        /**
         * Both ends must use this token; enforceInterface rejects a call whose token differs.
         */
        private static final java.lang.String DESCRIPTOR = "com.welbefen.kit.internal.core.socket.MXInterface";

        /**
         * Construct the stub at attach it to the interface.
         */
        public MXInterfaceStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.welbefen.kit.internal.core.socket.MXInterface interface,
         * generating a proxy if needed.
         */
        public static MXInterface2 asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A same-process caller gets the implementation itself, so calls skip parceling.
            if (((iin != null) && (iin instanceof MXInterface2))) {
                return ((MXInterface2) iin);
            }
            return new Proxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                // Answers the standard descriptor query, so callers can check which interface the
                // binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_deliverMessage: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    this.deliverMessage(_arg0);
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Other codes, TRANSACTION_extra among them, are passed on to Binder's own
                    // onTransact.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        static final int TRANSACTION_deliverMessage = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_extra = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);

        /**
         * Proxy implementation class.
         */
        static class Proxy implements com.welbefen.kit.MXInterface2 {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void deliverMessage(java.lang.String msg) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(msg);
                    // A blocking call with flags 0; readException rethrows a failure the remote
                    // side reported.
                    mRemote.transact(MXInterfaceStub.TRANSACTION_deliverMessage, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Recycled in finally, so both parcels return to the pool even when transact
                    // throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void deliverMessage(java.lang.String msg) throws android.os.RemoteException;
}
