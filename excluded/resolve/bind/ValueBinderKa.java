/*
 * Holds one fixed string and returns ValueBinders.valueBinderKa of that string and the argument
 * cast to ValueParam.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class ValueBinderKa implements Function1 {
    private final String value;

    public ValueBinderKa(String value) {
        this.value = value;
    }

    public Object invoke(Object object) {
        return ValueBinders.valueBinderKa(this.value, (ValueTypes.Companion.ValueParam) object);
    }
}
