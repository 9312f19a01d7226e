package app.memory.release

import com.facebook.common.references.SharedReference

/** An implementation of the ReleaseListener that does nothing. */
class NoOpReleaseListener : ReleaseListener {
    /**
     * Does nothing and returns Unit, so disposed references are released without any side effect.
     */
    override fun onReleased(reference: SharedReference<Any?>, stacktrace: Throwable?) = Unit
    /**
     * Returning false means callers need not capture a stack trace for this listener.
     */
    override fun requiresStackTrace(): Boolean = false
}
