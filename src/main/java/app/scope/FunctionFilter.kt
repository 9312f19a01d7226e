/*
 * Predicate deciding whether a function belonging to a class is kept, with two stateless
 * ready-made objects: AcceptAllFilter keeps every function and NonAnnotatedFilter checks only the
 * function's annotations.
 */
package app.scope

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilterKt

interface FunctionFilter {

    fun accept(classDescriptor: ClassDescriptor, functionDescriptor: SimpleFunctionDescriptor): Boolean

    /**
     * Returns true for every pair, so filtering with it changes nothing.
     */
    object AcceptAllFilter : FunctionFilter {

        override fun accept(classDescriptor: ClassDescriptor, functionDescriptor: SimpleFunctionDescriptor): Boolean {
            return true
        }
    }

    /**
     * Ignores classDescriptor; the outcome depends only on the function's annotation set.
     */
    object NonAnnotatedFilter : FunctionFilter {

        override fun accept(
            classDescriptor: ClassDescriptor,
            functionDescriptor: SimpleFunctionDescriptor
        ): Boolean {
            // Accepts a function only when it does not carry the platform-dependent annotation.
            return !functionDescriptor.annotations.hasAnnotation(PlatformDependentDeclarationFilterKt.getPLATFORM_DEPENDENT_ANNOTATION_FQ_NAME())
        }

    }
}
