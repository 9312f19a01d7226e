package types.mapping;

import java.util.Collection;

import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor;

import kotlin.reflect.jvm.internal.impl.types.KotlinType;

/**
 * Maps Kotlin types and ClassDescriptor values to the JVM form T, to internal names and to
 * descriptor strings.
 */
public interface DescriptorTypeMapper<T> {
    KotlinType commonSupertype(Collection<KotlinType> collection);

    String mapInternalName(ClassDescriptor descriptor);

    String mapJvmDescriptor(ClassDescriptor descriptor);

    KotlinType mapSupertype(KotlinType kotlinType);

    T mapType(ClassDescriptor descriptor);

    /**
     * Records that kotlinType was used in connection with descriptor.
     */
    void recordTypeUsage(KotlinType kotlinType, ClassDescriptor descriptor);
}
