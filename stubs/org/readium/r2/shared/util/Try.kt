// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; a success-or-failure result type.
package org.readium.r2.shared.util

/** Either a [Success] holding a value or a [Failure] holding an error. */
public sealed class Try<out S, out F> {

    public class Success<out S, out F>(public val value: S) : Try<S, F>() {
        override fun toString(): String = "Success($value)"
        override fun equals(other: Any?): Boolean = other is Success<*, *> && other.value == value
        override fun hashCode(): Int = value.hashCode()
    }

    public class Failure<out S, out F>(public val value: F) : Try<S, F>() {
        override fun toString(): String = "Failure($value)"
        override fun equals(other: Any?): Boolean = other is Failure<*, *> && other.value == value
        override fun hashCode(): Int = value.hashCode()
    }

    public val isSuccess: Boolean get() = this is Success
    public val isFailure: Boolean get() = this is Failure

    public fun getOrNull(): S? = (this as? Success)?.value
    public fun failureOrNull(): F? = (this as? Failure)?.value

    public inline fun <R> map(transform: (S) -> R): Try<R, F> = when (this) {
        is Success -> Success(transform(value))
        is Failure -> Failure(value)
    }

    public inline fun <R> mapFailure(transform: (F) -> R): Try<S, R> = when (this) {
        is Success -> Success(value)
        is Failure -> Failure(transform(value))
    }

    public inline fun <R> fold(onSuccess: (S) -> R, onFailure: (F) -> R): R = when (this) {
        is Success -> onSuccess(value)
        is Failure -> onFailure(value)
    }

    public inline fun onSuccess(action: (S) -> Unit): Try<S, F> { if (this is Success) action(value); return this }
    public inline fun onFailure(action: (F) -> Unit): Try<S, F> { if (this is Failure) action(value); return this }

    public companion object {
        public fun <S> success(success: S): Try<S, Nothing> = Success(success)
        public fun <F> failure(failure: F): Try<Nothing, F> = Failure(failure)
    }
}

public inline fun <S, F, R> Try<S, F>.flatMap(transform: (S) -> Try<R, F>): Try<R, F> = when (this) {
    is Try.Success -> transform(value)
    is Try.Failure -> Try.failure(value)
}

public inline fun <S, F> Try<S, F>.getOrElse(onFailure: (F) -> S): S = when (this) {
    is Try.Success -> value
    is Try.Failure -> onFailure(value)
}

/**
 * A Success whose value is null gives the default here, unlike Readium's Try, which returns the
 * null it holds.
 */
public fun <S, F> Try<S, F>.getOrDefault(default: S): S = (this as? Try.Success)?.value ?: default

/** Returns the value or throws: the error itself when it is a Throwable, else an [ErrorException]. */
public fun <S, F> Try<S, F>.getOrThrow(): S = when (this) {
    is Try.Success -> value
    is Try.Failure -> when (val f = value) {
        is Throwable -> throw f
        is Error -> throw ErrorException(f)
        else -> throw IllegalStateException(f.toString())
    }
}
