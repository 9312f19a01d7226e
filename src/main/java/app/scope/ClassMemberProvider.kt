/*
 * Lookup contract for a class's members: functions matching a name, constructors, nested
 * classifiers as types, and classifier names, each queried per class descriptor.
 * EmptyMemberProvider is a stateless singleton answering every query with an empty list.
 */
package app.scope

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassConstructorDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.SimpleFunctionDescriptor
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.types.KotlinType

interface ClassMemberProvider {

    fun getFunctions(name: Name, classDescriptor: ClassDescriptor): Collection<SimpleFunctionDescriptor>

    fun getConstructors(classDescriptor: ClassDescriptor): Collection<ClassConstructorDescriptor>

    /**
     * Returns classifiers as KotlinType values rather than descriptors or names.
     */
    fun getNestedClassifiers(classDescriptor: ClassDescriptor): Collection<KotlinType>

    fun getClassifierNames(classDescriptor: ClassDescriptor): Collection<Name>

    /**
     * Each query gets a read-only empty list, so callers see no members rather than null.
     */
    object EmptyMemberProvider : ClassMemberProvider {

        override fun getFunctions(name: Name, classDescriptor: ClassDescriptor): Collection<SimpleFunctionDescriptor> {
            return emptyList()
        }

        override fun getConstructors(classDescriptor: ClassDescriptor): Collection<ClassConstructorDescriptor> {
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
