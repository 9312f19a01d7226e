/*
 * Stores two strings and forwards them, first then second, along with the argument cast to
 * ValueParam, to ValueBinders.pairBinderZ on every invoke.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class PairBinderZ implements Function1 {
    private final String first;
    private final String second;

    public PairBinderZ(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public Object invoke(Object object) {
        return ValueBinders.pairBinderZ(this.first, this.second, (ValueTypes.Companion.ValueParam) object);
    }
}
