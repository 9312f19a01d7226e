/*
 * AIDL-equivalent interface (the shape aidl generates for SessionService.aidl), written by hand because
 * the build has no aidl step. Methods are the ones CommunicationService binds and calls.
 */
package aidl;

/**
 * A client opens a session with initConnect(ip, port), sends key and value byte arrays with
 * request and ends it with closeSession, while the three setters hand the service callback binders
 * it can call back into. Every call here is synchronous.
 */
public interface SessionService extends android.os.IInterface {
    /** Default implementation for SessionService. */
    public static class Default implements aidl.SessionService {
        /**
         * All six methods do nothing in Default, and asBinder returns null.
         */
        @Override public void initConnect(java.lang.String ip, int port) throws android.os.RemoteException { }
        @Override public void request(byte[] key, byte[] value) throws android.os.RemoteException { }
        @Override public void closeSession() throws android.os.RemoteException { }
        @Override public void setConnectCallback(aidl.ConnectCallback callback) throws android.os.RemoteException { }
        @Override public void setTokenCallback(aidl.TokenCallback callback) throws android.os.RemoteException { }
        @Override public void setResultCallback(aidl.ResultCallback callback) throws android.os.RemoteException { }
        @Override public android.os.IBinder asBinder() { return null; }
    }

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements aidl.SessionService {
        public Stub() {
            // Attaching the descriptor makes queryLocalInterface find this object, so asInterface
            // hands in-process callers the Stub itself.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Casts an IBinder object into an aidl.SessionService interface, generating a proxy if needed. */
        public static aidl.SessionService asInterface(android.os.IBinder obj) {
            // With no binder there is no service: null comes back instead of a proxy.
            if (obj == null) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // In the same process the Stub is returned as is, and calls run on the caller's thread
            // with no parceling.
            if (iin != null && iin instanceof aidl.SessionService) {
                return (aidl.SessionService) iin;
            }
            // For a remote binder, every call is parceled through Proxy.
            return new aidl.SessionService.Stub.Proxy(obj);
        }

        @Override public android.os.IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // User call codes carry the interface token, and enforceInterface checks it against
            // DESCRIPTOR before any argument is read; a mismatch throws SecurityException.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            // Descriptor queries are answered with the string itself.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_initConnect: {
                    // Reads follow Proxy's write order: the string ip, then the int port.
                    java.lang.String _arg_ip = data.readString();
                    int _arg_port = data.readInt();
                    this.initConnect(_arg_ip, _arg_port);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_request: {
                    // The key is read before the value, as Proxy writes them, and either comes
                    // back null if the sender passed null.
                    byte[] _arg_key = data.createByteArray();
                    byte[] _arg_value = data.createByteArray();
                    this.request(_arg_key, _arg_value);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_closeSession: {
                    // There are no arguments: only the token precedes the call.
                    this.closeSession();
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setConnectCallback: {
                    // readStrongBinder gives the caller's callback binder, and asInterface returns
                    // the caller's own object when both sides share a process, a Proxy when they
                    // do not, and null when the caller passed null.
                    aidl.ConnectCallback _arg_callback = aidl.ConnectCallback.Stub.asInterface(data.readStrongBinder());
                    this.setConnectCallback(_arg_callback);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setTokenCallback: {
                    // Same unwrapping as the connect callback, so null in gives null out.
                    aidl.TokenCallback _arg_callback = aidl.TokenCallback.Stub.asInterface(data.readStrongBinder());
                    this.setTokenCallback(_arg_callback);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setResultCallback: {
                    // The ResultCallback obtained here is a Proxy when the client is in another
                    // process, and its calls then block until the client's Stub returns.
                    aidl.ResultCallback _arg_callback = aidl.ResultCallback.Stub.asInterface(data.readStrongBinder());
                    this.setResultCallback(_arg_callback);
                    reply.writeNoException();
                    break;
                }
                default:
                    // Unknown codes fall back to Binder.onTransact, which returns false for codes
                    // it does not handle.
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class Proxy implements aidl.SessionService {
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

            @Override public void initConnect(java.lang.String ip, int port) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // ip may be null; readString on the Stub side returns null for it.
                    _data.writeString(ip);
                    _data.writeInt(port);
                    // With flags 0, the client thread waits here until the service's initConnect
                    // returns.
                    mRemote.transact(Stub.TRANSACTION_initConnect, _data, _reply, 0);
                    // Any exception the service recorded in the reply is rethrown to the client
                    // here.
                    _reply.readException();
                } finally {
                    // The finally block recycles both parcels whether or not transact threw.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void request(byte[] key, byte[] value) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Example: request(k, null) writes the token, k's length and bytes, then -1;
                    // the Stub reads k back, then createByteArray returns null for value.
                    _data.writeByteArray(key);
                    _data.writeByteArray(value);
                    mRemote.transact(Stub.TRANSACTION_request, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void closeSession() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the interface token is sent, and the reply carries just the exception
                    // header.
                    mRemote.transact(Stub.TRANSACTION_closeSession, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void setConnectCallback(aidl.ConnectCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // writeStrongInterface writes callback.asBinder(), or a null binder when
                    // callback is null; a Default instance also arrives as null because its
                    // asBinder returns null.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_setConnectCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void setTokenCallback(aidl.TokenCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Passed the same way as the connect callback.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_setTokenCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void setResultCallback(aidl.ResultCallback callback) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The service receives a binder rather than a copy, so later onAudioData and
                    // onError calls run in the client's Stub.
                    _data.writeStrongInterface(callback);
                    mRemote.transact(Stub.TRANSACTION_setResultCallback, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * Offsets from FIRST_CALL_TRANSACTION (1) give initConnect 1 through setResultCallback 6;
         * Stub's switch and Proxy's transact calls both use these, so inserting a method in the
         * middle shifts every later code.
         */
        static final int TRANSACTION_initConnect = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_request = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_closeSession = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_setConnectCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setTokenCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_setResultCallback = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    }

    /**
     * Interface token written first in every Proxy call and required by Stub.onTransact; client
     * and service must use the same string.
     */
    public static final java.lang.String DESCRIPTOR = "aidl.SessionService";

    public void initConnect(java.lang.String ip, int port) throws android.os.RemoteException;

    public void request(byte[] key, byte[] value) throws android.os.RemoteException;

    public void closeSession() throws android.os.RemoteException;

    public void setConnectCallback(aidl.ConnectCallback callback) throws android.os.RemoteException;

    public void setTokenCallback(aidl.TokenCallback callback) throws android.os.RemoteException;

    public void setResultCallback(aidl.ResultCallback callback) throws android.os.RemoteException;

}
