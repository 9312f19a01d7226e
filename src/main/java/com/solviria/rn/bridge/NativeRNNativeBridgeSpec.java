/*
 * Abstract React Native module spec registered as RNNativeBridge. JavaScript calls reach native
 * code through dispatchToNative, whose implementations answer through the promise, and native code
 * sends events back as onNativeEvent maps.
 */
package com.solviria.rn.bridge;

import com.facebook.proguard.annotations.DoNotStrip;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativeRNNativeBridgeSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "RNNativeBridge";

    public NativeRNNativeBridgeSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Passes the map to JavaScript under the event name onNativeEvent through the inherited
     * emitter callback.
     */
    protected final void emitOnNativeEvent(ReadableMap value) {
        mEventEmitterCallback.invoke("onNativeEvent", value);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    @DoNotStrip
    public abstract void dispatchToNative(ReadableMap request, Promise promise);
}
