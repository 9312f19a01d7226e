/*
 * Provides two overridable hooks: one adds a suppressed exception through a reflectively resolved
 * Throwable method, and one wraps a new java.util.Random as a Kotlin Random. The nested object
 * resolves both methods once, the first time it is touched.
 */
package compat.throwables

import java.lang.reflect.Method
import kotlin.random.Random
import kotlin.random.asKotlinRandom

open class ThrowableCompat {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        // When the lookup found no matching method the safe call skips the invocation, so nothing
        // is added.
        SuppressedMethods.addSuppressedMethod?.invoke(cause, exception)
    }

    open fun newRandom(): Random {
        return java.util.Random().asKotlinRandom()
    }

    // Resolved by reflection; a method stays null when the runtime does not provide it.
    private object SuppressedMethods {

        @JvmField
        val addSuppressedMethod: Method?

        @JvmField
        val getSuppressedMethod: Method?

        init {
            val methods = Throwable::class.java.methods
            addSuppressedMethod = methods.firstOrNull {
                it.name == "addSuppressed" && it.parameterTypes.single() == Throwable::class.java
            }
            getSuppressedMethod = methods.firstOrNull { it.name == "getSuppressed" }
        }
    }
}
