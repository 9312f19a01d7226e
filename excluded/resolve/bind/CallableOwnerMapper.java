/*
 * Binds one o1_2 owner at construction and, for each CallableMemberDescriptor passed to invoke,
 * returns RuleCondition.callableOwner applied to that owner and the descriptor.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;
import kotlin.reflect.jvm.internal.impl.descriptors.o1_2;

class CallableOwnerMapper implements Function1 {
    private final o1_2 owner;

    public CallableOwnerMapper(o1_2 owner) {
        this.owner = owner;
    }

    public Object invoke(Object object) {
        return RuleCondition.callableOwner(this.owner, (CallableMemberDescriptor) object);
    }
}
