package types.mapping;

import kotlin.reflect.jvm.internal.impl.builtins.PrimitiveType;

/**
 * Declares conversions that produce T from a String, a PrimitiveType or no input, map T to T, and
 * render T as a String.
 */
public interface TypeFactory<T> {
    T createFromName(String str);

    T boxType(T t);

    T primitiveType(PrimitiveType primitiveType);

    String toDescriptor(T t);

    T voidType();

    T createObjectType(String name);
}
