/*
 * Binder IPC contract with one call, handleEvent, which passes an event code, a time, a pinch
 * flag, a float, a double and a string to whatever implements the stub. On the calling side the
 * proxy writes the interface token and the arguments into a Parcel and sends
 * TRANSACTION_handleEvent. On the receiving side onTransact checks the token, reads the values
 * back in the same order and calls the implementation. Both sides must agree on DESCRIPTOR and on
 * the field order.
 */
package com.welbefen.kit;

public interface DocViewServiceControl extends android.os.IInterface {
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class DocViewServiceControlStub extends android.os.Binder implements DocViewServiceControl {
        /**
         * Interface token written by the proxy and checked by onTransact; both processes must use
         * the same string or enforceInterface rejects the call.
         */
        private static final java.lang.String DESCRIPTOR = "com.welbefen.kit.internal.docview.IDocViewServiceControl";

        /**
         * Construct the stub at attach it to the interface.
         */
        public DocViewServiceControlStub() {
            // attachInterface registers this object under DESCRIPTOR, so queryLocalInterface in
            // asInterface can hand it back directly within the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.welbefen.kit.internal.docview.IDocViewServiceControl interface,
         * generating a proxy if needed.
         */
        public static DocViewServiceControl asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the binder returns the local object and calls skip parceling;
            // otherwise the result is null and a proxy wraps the remote binder.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof DocViewServiceControl))) {
                return ((DocViewServiceControl) iin);
            }
            return new DocViewServiceControlProxy(obj);
        }

        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case DocViewServiceControlStub.TRANSACTION_handleEvent: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0;
                    _arg0 = data.readInt();
                    long _arg1;
                    _arg1 = data.readLong();
                    boolean _arg2;
                    // The boolean travels as an int, 1 for true and 0 for false, to match the
                    // proxy's writeInt; any nonzero value reads as true.
                    _arg2 = (0 != data.readInt());
                    float _arg3;
                    _arg3 = data.readFloat();
                    double _arg4;
                    _arg4 = data.readDouble();
                    java.lang.String _arg5;
                    _arg5 = data.readString();
                    this.handleEvent(_arg0, _arg1, _arg2, _arg3, _arg4, _arg5);
                    // Marks success so the proxy's readException returns normally.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        static final int TRANSACTION_handleEvent = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);

        static class DocViewServiceControlProxy implements com.welbefen.kit.DocViewServiceControl {
            private android.os.IBinder mRemote;

            DocViewServiceControlProxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void handleEvent(int eventCode, long eventTime, boolean pinchOut, float x, double y,
                                    java.lang.String data) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(eventCode);
                    _data.writeLong(eventTime);
                    _data.writeInt(((pinchOut) ? (1) : (0)));
                    _data.writeFloat(x);
                    _data.writeDouble(y);
                    _data.writeString(data);
                    // Flags 0 makes this a blocking call that waits for the reply.
                    mRemote.transact(DocViewServiceControlStub.TRANSACTION_handleEvent, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    // Both parcels are recycled in finally, so they go back to the pool even when
                    // transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }

    public void handleEvent(int eventCode, long eventTime, boolean pinchOut, float x, double y, java.lang.String data)
            throws android.os.RemoteException;
}
