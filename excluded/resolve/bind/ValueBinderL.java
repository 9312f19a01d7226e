/*
 * Captures one string and forwards it, with the argument cast to ValueTypes.Companion.ValueParam,
 * to ValueBinders.valueBinderL.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class ValueBinderL implements Function1 {
    private final String value;

    public ValueBinderL(String value) {
        this.value = value;
    }

    public Object invoke(Object object) {
        return ValueBinders.valueBinderL(this.value, (ValueTypes.Companion.ValueParam) object);
    }
}
