/*
 * Shared stateless INSTANCE that casts each argument to TypeNode and returns
 * RuleCondition.propertyName of it; other types throw ClassCastException.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

import kt.TypeNode;

class PropertyNameMapper implements Function1 {
    public static final PropertyNameMapper INSTANCE = new PropertyNameMapper();

    public PropertyNameMapper() {
    }

    public Object invoke(Object object) {
        return RuleCondition.propertyName((TypeNode) object);
    }
}
