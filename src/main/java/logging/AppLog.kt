/*
 * Forwards each call to the Timber method of the same level, so several names are aliases. debug
 * and log both go to Timber.d, and info and i go to Timber.i. The throwable forms warn, w,
 * warnWithCause and warnException go to Timber.w, and error, e and errorWithCause go to Timber.e.
 */
package logging

import timber.log.Timber

/**
 * The Readium-side log calls, handed on to Timber (messages are format strings when args are
 * given; AppLogTree passes Timber's output on to ReaderLogger).
 */
object AppLog {
    fun verbose(message: String, vararg args: Any?) = Timber.v(message, *args)

    fun debug(message: String, vararg args: Any?) = Timber.d(message, *args)

    fun log(message: String, vararg args: Any?) = Timber.d(message, *args)

    fun info(message: String, vararg args: Any?) = Timber.i(message, *args)

    fun i(message: String, vararg args: Any?) = Timber.i(message, *args)

    fun warn(message: String, vararg args: Any?) = Timber.w(message, *args)

    fun warn(t: Throwable?, message: String, vararg args: Any?) = Timber.w(t, message, *args)

    fun w(t: Throwable?, message: String, vararg args: Any?) = Timber.w(t, message, *args)

    fun warnWithCause(t: Throwable?, message: String, vararg args: Any?) = Timber.w(t, message, *args)

    fun warnException(t: Throwable?, message: String, vararg args: Any?) = Timber.w(t, message, *args)

    fun error(message: String, vararg args: Any?) = Timber.e(message, *args)

    fun error(t: Throwable?, message: String, vararg args: Any?) = Timber.e(t, message, *args)

    fun e(t: Throwable?, message: String, vararg args: Any?) = Timber.e(t, message, *args)

    fun errorWithCause(t: Throwable?, message: String, vararg args: Any?) = Timber.e(t, message, *args)

    /**
     * Logs only the throwable, with no message of its own.
     */
    fun logError(t: Throwable?) = Timber.e(t)
}
