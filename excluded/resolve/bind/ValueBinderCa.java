/*
 * Holds one fixed string and returns ValueBinders.valueBinderCa of that string and the argument
 * cast to ValueParam.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class ValueBinderCa implements Function1 {
    private final String value;

    public ValueBinderCa(String value) {
        this.value = value;
    }

    public Object invoke(Object object) {
        return ValueBinders.valueBinderCa(this.value, (ValueTypes.Companion.ValueParam) object);
    }
}
