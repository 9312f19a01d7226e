// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; the Error chain type (message + cause) and its simple kinds.
package org.readium.r2.shared.util

/** An error with a message and an optional cause, forming a chain. */
public interface Error {
    public val message: String
    public val cause: Error?
}

/** An error only meant for developers, carrying a message. */
public class DebugError(override val message: String, override val cause: Error? = null) : Error {
    override fun toString(): String = "DebugError($message)"
}

/** Wraps a [Throwable] into an [Error]. */
public class ThrowableError<E : Throwable>(public val throwable: E) : Error {
    override val message: String get() = throwable.message ?: throwable.toString()
    override val cause: Error? get() = null
    override fun toString(): String = "ThrowableError($throwable)"
}

/** Throwable carrying an [Error]. */
public class ErrorException(public val error: Error) : Exception(error.message)

/** Lists this error and its causes, one per line, for logs. */
public fun Error.toDebugDescription(): String = buildString {
    var current: Error? = this@toDebugDescription
    var depth = 0
    while (current != null) {
        if (depth > 0) append("\n").append("  ".repeat(depth)).append("caused by ")
        append(current::class.java.simpleName).append(": ").append(current.message)
        (current as? ThrowableError<*>)?.let { append("\n").append(it.throwable.stackTraceToString()) }
        current = current.cause
        depth++
    }
}
