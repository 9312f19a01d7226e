/*
 * AIDL-equivalent interface (the shape aidl generates for TokenCallback.aidl), written by hand because
 * the build has no aidl step. Methods are the ones CommunicationService binds and calls.
 */
package aidl;

/**
 * Declares two callbacks that each carry one int token, plus the binder plumbing that carries
 * them: Stub receives calls and Proxy sends them.
 */
public interface TokenCallback extends android.os.IInterface {
    /** Default implementation for TokenCallback. */
    public static class Default implements aidl.TokenCallback {
        @Override public void onTokenSuccess(int token) throws android.os.RemoteException { }
        @Override public void onTokenFail(int token) throws android.os.RemoteException { }
        /**
         * Returns null, so a Default instance has no binder behind it to pass to another process.
         */
        @Override public android.os.IBinder asBinder() { return null; }
    }

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements aidl.TokenCallback {
        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface in asInterface
            // returns it directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Casts an IBinder object into an aidl.TokenCallback interface, generating a proxy if needed. */
        public static aidl.TokenCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder in the same process answers with the object registered in the Stub
            // constructor; a remote binder gives null here, which leads to the Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof aidl.TokenCallback) {
                return (aidl.TokenCallback) iin;
            }
            return new aidl.TokenCallback.Stub.Proxy(obj);
        }

        @Override public android.os.IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // Only user call codes carry the token written by Proxy's writeInterfaceToken;
            // enforceInterface rejects a parcel whose token does not match DESCRIPTOR.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // INTERFACE_TRANSACTION lies outside the call range, so it is answered with the
            // descriptor without any token check.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onTokenSuccess: {
                    // The read order must mirror Proxy's writes: one int following the interface
                    // token.
                    int _arg_token = data.readInt();
                    this.onTokenSuccess(_arg_token);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_onTokenFail: {
                    int _arg_token = data.readInt();
                    this.onTokenFail(_arg_token);
                    reply.writeNoException();
                    break;
                }
                default:
                    // Any other code goes to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class Proxy implements aidl.TokenCallback {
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

            @Override public void onTokenSuccess(int token) throws android.os.RemoteException {
                // Both parcels come from a pool, and the finally block recycles them even when
                // transact or readException throws.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(token);
                    // With flags 0 the call blocks until the remote onTransact returns;
                    // readException then rethrows any exception the remote side recorded.
                    mRemote.transact(Stub.TRANSACTION_onTokenSuccess, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void onTokenFail(int token) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(token);
                    mRemote.transact(Stub.TRANSACTION_onTokenFail, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Proxy and Stub share these offsets from FIRST_CALL_TRANSACTION, so both sides must agree
         * on each value for dispatch to reach the right method.
         */
        static final int TRANSACTION_onTokenSuccess = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onTokenFail = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    /**
     * Serves as both the interface token written into every call parcel and the key for the local
     * lookup.
     */
    public static final java.lang.String DESCRIPTOR = "aidl.TokenCallback";

    public void onTokenSuccess(int token) throws android.os.RemoteException;

    public void onTokenFail(int token) throws android.os.RemoteException;

}
