/*
 * AIDL-equivalent interface (the shape aidl generates for ResultCallback.aidl), written by hand because
 * the build has no aidl step. Methods are the ones CommunicationService binds and calls.
 */
package aidl;

/**
 * onAudioData sends a byte array with a SpeechSegment and an Utterance, and onError sends an int
 * code, a string and an Utterance; each is a synchronous binder call from Proxy to Stub.
 */
public interface ResultCallback extends android.os.IInterface {
    /** Default implementation for ResultCallback. */
    public static class Default implements aidl.ResultCallback {
        /**
         * Default ignores both calls, and its null asBinder leaves nothing to send to another
         * process.
         */
        @Override public void onAudioData(byte[] data, com.zenvivo.customSynthesize.library.bean.SpeechSegment segment, com.zenvivo.customSynthesize.library.bean.Utterance utterance) throws android.os.RemoteException { }
        @Override public void onError(int errorCode, java.lang.String message, com.zenvivo.customSynthesize.library.bean.Utterance utterance) throws android.os.RemoteException { }
        @Override public android.os.IBinder asBinder() { return null; }
    }

    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements aidl.ResultCallback {
        public Stub() {
            // After this, queryLocalInterface(DESCRIPTOR) on this binder returns this object, so
            // asInterface in the same process returns it directly.
            this.attachInterface(this, DESCRIPTOR);
        }

        /** Casts an IBinder object into an aidl.ResultCallback interface, generating a proxy if needed. */
        public static aidl.ResultCallback asInterface(android.os.IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from another process returns null here, so the code falls through to Proxy.
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin != null && iin instanceof aidl.ResultCallback) {
                return (aidl.ResultCallback) iin;
            }
            return new aidl.ResultCallback.Stub.Proxy(obj);
        }

        @Override public android.os.IBinder asBinder() {
            return this;
        }

        @Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
                throws android.os.RemoteException {
            java.lang.String descriptor = DESCRIPTOR;
            // The interface token precedes the arguments, so it is checked first; a mismatch
            // throws SecurityException before any argument is read.
            if (code >= android.os.IBinder.FIRST_CALL_TRANSACTION && code <= android.os.IBinder.LAST_CALL_TRANSACTION) {
                data.enforceInterface(descriptor);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(descriptor);
                return true;
            }
            switch (code) {
                case TRANSACTION_onAudioData: {
                    // Reads must follow the exact order Proxy writes them (byte array, segment,
                    // utterance), since swapping two would feed one type's bytes to another's
                    // CREATOR.
                    byte[] _arg_data = data.createByteArray();
                    com.zenvivo.customSynthesize.library.bean.SpeechSegment _arg_segment = _Parcel.readTypedObject(data, com.zenvivo.customSynthesize.library.bean.SpeechSegment.CREATOR);
                    com.zenvivo.customSynthesize.library.bean.Utterance _arg_utterance = _Parcel.readTypedObject(data, com.zenvivo.customSynthesize.library.bean.Utterance.CREATOR);
                    this.onAudioData(_arg_data, _arg_segment, _arg_utterance);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_onError: {
                    // onError uses the same mirrored order: the int code, a nullable string, then
                    // the utterance with its presence marker.
                    int _arg_errorCode = data.readInt();
                    java.lang.String _arg_message = data.readString();
                    // Example: onError(3, "x", null) sends the token, 3, "x" and 0; here readInt
                    // gives 3, readString gives "x", and readTypedObject sees 0 and passes null.
                    com.zenvivo.customSynthesize.library.bean.Utterance _arg_utterance = _Parcel.readTypedObject(data, com.zenvivo.customSynthesize.library.bean.Utterance.CREATOR);
                    this.onError(_arg_errorCode, _arg_message, _arg_utterance);
                    reply.writeNoException();
                    break;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            return true;
        }

        private static class Proxy implements aidl.ResultCallback {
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

            @Override public void onAudioData(byte[] data, com.zenvivo.customSynthesize.library.bean.SpeechSegment segment, com.zenvivo.customSynthesize.library.bean.Utterance utterance) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // A null data array is written as length -1 and reaches onAudioData on the
                    // other side as null.
                    _data.writeByteArray(data);
                    // Each Parcelable goes with a leading 1, or as a lone 0 when null, matching
                    // _Parcel.readTypedObject on the Stub side.
                    _Parcel.writeTypedObject(_data, segment, 0);
                    _Parcel.writeTypedObject(_data, utterance, 0);
                    // Flags 0 block until the receiver returns, so a slow onAudioData holds up the
                    // sending thread.
                    mRemote.transact(Stub.TRANSACTION_onAudioData, _data, _reply, 0);
                    // An exception the receiver recorded in the reply is rethrown here.
                    _reply.readException();
                } finally {
                    // Recycling in finally returns both parcels to the pool even when transact
                    // throws RemoteException.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override public void onError(int errorCode, java.lang.String message, com.zenvivo.customSynthesize.library.bean.Utterance utterance) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(errorCode);
                    _data.writeString(message);
                    _Parcel.writeTypedObject(_data, utterance, 0);
                    mRemote.transact(Stub.TRANSACTION_onError, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }

        /**
         * These are offsets from FIRST_CALL_TRANSACTION (1): onAudioData is 1 and onError is 2.
         * Stub and Proxy share them, so renumbering changes both sides together.
         */
        static final int TRANSACTION_onAudioData = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onError = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
    }

    /**
     * Interface token for this callback; it must match the string the other process uses, or every
     * call throws in enforceInterface.
     */
    public static final java.lang.String DESCRIPTOR = "aidl.ResultCallback";

    public void onAudioData(byte[] data, com.zenvivo.customSynthesize.library.bean.SpeechSegment segment, com.zenvivo.customSynthesize.library.bean.Utterance utterance) throws android.os.RemoteException;

    public void onError(int errorCode, java.lang.String message, com.zenvivo.customSynthesize.library.bean.Utterance utterance) throws android.os.RemoteException;

    /** @hide */
    static class _Parcel {
        /**
         * Reads the int presence marker first: nonzero means an object follows and CREATOR builds
         * it, while zero means null and nothing more is read.
         */
        static private <T> T readTypedObject(android.os.Parcel parcel, android.os.Parcelable.Creator<T> c) {
            if (parcel.readInt() != 0) {
                return c.createFromParcel(parcel);
            } else {
                return null;
            }
        }

        /**
         * Writes 1 and then the object, or only 0 for null; readTypedObject relies on this marker
         * to know whether an object follows.
         */
        static private <T extends android.os.Parcelable> void writeTypedObject(android.os.Parcel parcel, T value, int parcelableFlags) {
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, parcelableFlags);
            } else {
                parcel.writeInt(0);
            }
        }
    }
}
