/*
 * AIDL-equivalent interface (the shape aidl generates for ConnectCallback.aidl), written by hand because
 * the build has no aidl step. Methods are the ones CommunicationService binds and calls.
 */
package aidl;

/**
 * A receiver extends Stub and implements both methods; a sender wraps the receiver's IBinder with
 * Stub.asInterface and calls them as ordinary methods.
 */
public interface ConnectCallback extends android.os.IInterface {
    /** Default implementation for ConnectCallback. */
    public static class Default implements aidl.ConnectCallback {
        /**
         * Both calls do nothing and asBinder returns null, so a Default instance has no binder to
         * pass to another process.
         */
        @Override public void onConnectSuccess() throws android.os.RemoteException { }
        @Override public void onConnectFail() throws android.os.RemoteException { }
        @Override public android.os.IBinder asBinder() { return null; }
    }

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements aidl.ConnectCallback {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface on this binder return this
            // object, which is how asInterface skips the proxy in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Casts an IBinder object into an aidl.ConnectCallback interface, generating a proxy if needed. */
        public static aidl.ConnectCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // When the binder lives in this process, calls go straight to the object with no
            // parceling; a binder from another process returns null here and falls through to
            // Proxy.
            if (iin != null && iin instanceof aidl.ConnectCallback) {
                return (aidl.ConnectCallback) iin;
            }
            return new aidl.ConnectCallback.Stub.Proxy(obj);
        }

        @Override public android.os.IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only user call codes carry an interface token, and enforceInterface reads it and
            // throws SecurityException when it does not equal DESCRIPTOR, so it has to run before
            // any argument is read.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // A descriptor query gets the descriptor string back and no method is called.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onConnectSuccess: {
                    this.onConnectSuccess();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_onConnectFail: {
                    this.onConnectFail();
                    reply.writeNoException();
                    break;
                }
                // Other codes go to Binder.onTransact, which handles the framework's own codes and
                // returns false for the rest.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class Proxy implements aidl.ConnectCallback {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override public void onConnectSuccess() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a synchronous call: the caller's thread blocks until the
                    // receiver's onTransact returns.
                    mRemote.transact(Stub.TRANSACTION_onConnectSuccess, _data, _reply, 0);
                    // Rethrows on the caller's side any exception the receiver recorded in the
                    // reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws; neither may be
                    // used after recycle.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void onConnectFail() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onConnectFail, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION (1), so onConnectSuccess is 1 and
         * onConnectFail is 2; a peer numbering them differently would run the other method.
         */
        static final int TRANSACTION_onConnectSuccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onConnectFail = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    /**
     * Token written by every Proxy call and checked by Stub.onTransact; both ends must use the
     * same string.
     */
    public static final java.lang.String DESCRIPTOR = "aidl.ConnectCallback";

    public void onConnectSuccess() throws android.os.RemoteException;

    public void onConnectFail() throws android.os.RemoteException;

}
