/*
 * Maps one ViewClickExtKt payload, named as encoded, to another ViewClickExtKt.
 */
package app.callback;

import core.ViewClickExtKt;

public interface Transformer {

    ViewClickExtKt transform(ViewClickExtKt encodedPayload);
}
