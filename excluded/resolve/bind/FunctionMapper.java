/*
 * Shared stateless INSTANCE that casts each argument to TypeNode and returns
 * RuleCondition.functionName of it.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

import kt.TypeNode;

class FunctionMapper implements Function1 {
    public static final FunctionMapper INSTANCE = new FunctionMapper();

    public FunctionMapper() {
    }

    public Object invoke(Object object) {
        return RuleCondition.functionName((TypeNode) object);
    }
}
