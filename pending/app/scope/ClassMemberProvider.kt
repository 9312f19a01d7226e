package app.scope

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.b1_2
import kotlin.reflect.jvm.internal.impl.descriptors.c_2
import names.Name
import types.KotlinType

/**
 * Supplies members of a class, looked up by name or by kind.
 */
interface ClassMemberProvider {

    fun getFunctions(name: Name, classDescriptor: ClassDescriptor): Collection<b1_2>

    fun getConstructors(classDescriptor: ClassDescriptor): Collection<c_2>

    fun getNestedClassifiers(classDescriptor: ClassDescriptor): Collection<KotlinType>

    fun getClassifierNames(classDescriptor: ClassDescriptor): Collection<Name>

    /**
     * Adds nothing: every query returns an empty list, whatever the class or name.
     */
    object EmptyMemberProvider : ClassMemberProvider {

        override fun getFunctions(name: Name, classDescriptor: ClassDescriptor): Collection<b1_2> {
            return emptyList()
        }

        override fun getConstructors(classDescriptor: ClassDescriptor): Collection<c_2> {
            return emptyList()
        }

        override fun getNestedClassifiers(classDescriptor: ClassDescriptor): Collection<KotlinType> {
            return emptyList()
        }

        override fun getClassifierNames(classDescriptor: ClassDescriptor): Collection<Name> {
            return emptyList()
        }

    }
}
