/*
 * Pairs a TypeResolver with a ConversationDaoImpl array and, given a numeric argument, calls
 * AuditLogger.bindIndexed with its int value.
 */
package resolve.bind;

import kotlin.jvm.functions.Function1;

class IndexedTypeBinder implements Function1 {
    private final TypeResolver resolver;
    private final ConversationDaoImpl[] types;

    public IndexedTypeBinder(TypeResolver resolver, ConversationDaoImpl[] types) {
        this.resolver = resolver;
        this.types = types;
    }

    public Object invoke(Object object) {
        // intValue narrows wider numbers, so a Long outside int range wraps; null throws
        // NullPointerException.
        return AuditLogger.bindIndexed(this.resolver, this.types, ((Number) object).intValue());
    }
}
