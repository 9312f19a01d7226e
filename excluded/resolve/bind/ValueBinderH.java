/*
 * Captures one string and forwards it, with the argument cast to ValueTypes.Companion.ValueParam,
 * to ValueBinders.valueBinderH.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class ValueBinderH implements Function1 {
    private final String value;

    public ValueBinderH(String value) {
        this.value = value;
    }

    public Object invoke(Object object) {
        return ValueBinders.valueBinderH(this.value, (ValueTypes.Companion.ValueParam) object);
    }
}
