/*
 * Holds one fixed string and returns ValueBinders.valueBinderOa of that string and the argument
 * cast to ValueParam.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class ValueBinderOa implements Function1 {
    private final String value;

    public ValueBinderOa(String value) {
        this.value = value;
    }

    public Object invoke(Object object) {
        return ValueBinders.valueBinderOa(this.value, (ValueTypes.Companion.ValueParam) object);
    }
}
