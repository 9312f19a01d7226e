/*
 * Shared stateless INSTANCE that casts each argument to CallableMemberDescriptor and returns what
 * RuleCondition.callableMember yields for it; other types throw ClassCastException.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;

class CallableMemberMapper implements Function1 {
    public static final CallableMemberMapper INSTANCE = new CallableMemberMapper();

    public CallableMemberMapper() {
    }

    public Object invoke(Object object) {
        return RuleCondition.callableMember((CallableMemberDescriptor) object);
    }
}
