package app.reflect

import kotlin.reflect.KClass
import kotlin.reflect.KFunction
import kotlin.reflect.KProperty1
import kotlin.reflect.jvm.internal.KClassImpl
import kotlin.reflect.jvm.internal.KFunctionImpl
import kotlin.reflect.jvm.internal.a0_2
import kotlin.reflect.jvm.internal.impl.descriptors.ConstructorDescriptor

// The constructor whose descriptor is marked primary, or null if there is none
val <T : Any> KClass<T>.primaryConstructor: KFunction<T>?
    get() {
        // Returns the first constructor whose descriptor passes the check; the order comes from
        // the class implementation.
        for (constructor in (this as KClassImpl<T>).Y()) {
            val constructorDescriptor =
                (constructor as KFunctionImpl).S() as ConstructorDescriptor
            if (constructorDescriptor.a0()) return constructor
        }
        return null
    }

// Member properties of the class, leaving out extension properties
val <T : Any> KClass<T>.memberProperties: Collection<KProperty1<T, *>>
    get() = (this as KClassImpl<T>).Z().value.H().filter { it.isNotExtension() && it is KProperty1<*, *> }
        .let {
            @Suppress("UNCHECKED_CAST")
            it as Collection<KProperty1<T, *>>
        }

/**
 * An entry counts as an extension when its descriptor reports a non-null value from N().
 */
private fun a0_2<*>.isExtension(): Boolean = this.S().N() != null

private fun a0_2<*>.isNotExtension(): Boolean = !isExtension()
