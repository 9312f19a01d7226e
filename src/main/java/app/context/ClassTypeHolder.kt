/*
 * Implicit this-class receiver wrapping a class descriptor, whose type is the descriptor's default
 * type.
 */
package app.context

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.types.SimpleType
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ImplicitReceiver
import kotlin.reflect.jvm.internal.impl.resolve.scopes.receivers.ThisClassReceiver

open class ClassTypeHolder(private val descriptor: ClassDescriptor, outer: ClassTypeHolder?) : ImplicitReceiver, ThisClassReceiver {

    private val outer: ClassTypeHolder
    private val originalDescriptor: ClassDescriptor

    init {
        this.originalDescriptor = descriptor
        // With no enclosing holder given, outer points back at this holder, so it is never null.
        this.outer = outer ?: this
    }

    override fun getType(): SimpleType {
        return descriptor.getDefaultType()
    }

    /**
     * Final, so subclasses cannot return a descriptor other than the one that type and equality
     * use.
     */
    final override fun getClassDescriptor(): ClassDescriptor {
        return descriptor
    }

    /**
     * Equality and hashCode use only the descriptor, so holders with different outer values still
     * compare equal.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj !is ClassTypeHolder) {
            return false
        }
        return descriptor == obj.descriptor
    }

    override fun hashCode(): Int {
        return descriptor.hashCode()
    }

    override fun toString(): String {
        return "Class{" +
                getType() +
                '}'
    }
}
