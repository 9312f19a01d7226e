package app.scope

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.b1_2

interface FunctionFilter {

    fun accept(classDescriptor: ClassDescriptor, functionDescriptor: b1_2): Boolean

    /**
     * Keeps every function, whatever the class.
     */
    object AcceptAllFilter : FunctionFilter {

        override fun accept(classDescriptor: ClassDescriptor, functionDescriptor: b1_2): Boolean {
            return true
        }
    }

    object NonAnnotatedFilter : FunctionFilter {

        override fun accept(
            classDescriptor: ClassDescriptor,
            functionDescriptor: b1_2
        ): Boolean {
            // Accepts a function only when s0 on its annotations is false for
            // AuditLogger.annotationName().
            return !functionDescriptor.annotations.s0(AuditLogger.annotationName())
        }

    }
}
