/*
 * Extensions on Throwable for name-based class matching and rethrowing.
 */
package util

val Throwable.isProcessCanceledException: Boolean
    get() {
        return generateSequence<Class<*>>(javaClass) { it.superclass }
            .any { it.canonicalName == "com.intellij.openapi.progress.ProcessCanceledException" }
    }

/**
 * Declared to return RuntimeException so callers can write throw e.rethrowUnchecked(); it never
 * returns.
 */
fun Throwable.rethrowUnchecked(): RuntimeException {
    throw this
}
