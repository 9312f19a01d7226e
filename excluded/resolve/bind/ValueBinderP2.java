/*
 * Holds one fixed string and returns ValueBinders.valueBinderP2 of that string and the argument
 * cast to ValueParam.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class ValueBinderP2 implements Function1 {
    private final String value;

    public ValueBinderP2(String value) {
        this.value = value;
    }

    public Object invoke(Object object) {
        return ValueBinders.valueBinderP2(this.value, (ValueTypes.Companion.ValueParam) object);
    }
}
