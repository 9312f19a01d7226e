/*
 * Holds one fixed string and returns ValueBinders.valueBinderR of that string and the argument
 * cast to ValueParam.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class ValueBinderR implements Function1 {
    private final String value;

    public ValueBinderR(String value) {
        this.value = value;
    }

    public Object invoke(Object object) {
        return ValueBinders.valueBinderR(this.value, (ValueTypes.Companion.ValueParam) object);
    }
}
