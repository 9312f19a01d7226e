/*
 * Captures two strings at construction and, on each invoke, passes them in order with the argument
 * cast to ValueParam to ValueBinders.pairBinderD.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class PairBinderD implements Function1 {
    private final String first;
    private final String second;

    public PairBinderD(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public Object invoke(Object object) {
        return ValueBinders.pairBinderD(this.first, this.second, (ValueTypes.Companion.ValueParam) object);
    }
}
