/*
 * Keeps one ViewClickExtKt value and, on invoke, passes it with the argument cast to ValueParam to
 * ValueBinders.typeParameterBinder.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

import types.mapping.ViewClickExtKt;

class TypeParameterBinder implements Function1 {
    private final ViewClickExtKt type;

    public TypeParameterBinder(ViewClickExtKt type) {
        this.type = type;
    }

    public Object invoke(Object object) {
        return ValueBinders.typeParameterBinder(this.type, (ValueTypes.Companion.ValueParam) object);
    }
}
