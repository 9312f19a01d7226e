package types.mapping;

import java.util.Collection;

import kotlin.reflect.jvm.internal.impl.descriptors.d_2;

import kt.KotlinType;

/**
 * Maps Kotlin types and d_2 values to the JVM form T, to internal names and to descriptor strings.
 */
public interface DescriptorTypeMapper<T> {
    KotlinType commonSupertype(Collection<KotlinType> collection);

    String mapInternalName(d_2 descriptor);

    String mapJvmDescriptor(d_2 descriptor);

    KotlinType mapSupertype(KotlinType kotlinType);

    T mapType(d_2 descriptor);

    /**
     * Records that kotlinType was used in connection with descriptor.
     */
    void recordTypeUsage(KotlinType kotlinType, d_2 descriptor);
}
