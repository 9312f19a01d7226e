/*
 * Captures one string and forwards it, with the argument cast to ValueTypes.Companion.ValueParam,
 * to ValueBinders.valueBinderP.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class ValueBinderP implements Function1 {
    private final String value;

    public ValueBinderP(String value) {
        this.value = value;
    }

    public Object invoke(Object object) {
        return ValueBinders.valueBinderP(this.value, (ValueTypes.Companion.ValueParam) object);
    }
}
