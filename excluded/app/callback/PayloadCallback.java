/*
 * Callback receiving a ViewClickExtKt payload together with the string key it belongs to.
 */
package app.callback;

import core.ViewClickExtKt;

public interface PayloadCallback {

    void onPayload(String key, ViewClickExtKt payload);

}
