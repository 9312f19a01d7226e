/*
 * Captures one string and forwards it, with the argument cast to ValueTypes.Companion.ValueParam,
 * to ValueBinders.valueBinderA.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class ValueBinderA implements Function1 {
    private final String value;

    public ValueBinderA(String value) {
        this.value = value;
    }

    public Object invoke(Object object) {
        return ValueBinders.valueBinderA(this.value, (ValueTypes.Companion.ValueParam) object);
    }
}
