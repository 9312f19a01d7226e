/*
 * Stateless function object, shared through INSTANCE, that casts its argument to
 * CallableMemberDescriptor and returns RuleCondition.callableDescriptor of it; other argument
 * types fail with ClassCastException.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;
import kotlin.reflect.jvm.internal.impl.descriptors.CallableMemberDescriptor;

class CallableDescriptorMapper implements Function1 {
    public static final CallableDescriptorMapper INSTANCE = new CallableDescriptorMapper();

    public CallableDescriptorMapper() {
    }

    public Object invoke(Object object) {
        return RuleCondition.callableDescriptor((CallableMemberDescriptor) object);
    }
}
