package app.memory.release

import com.facebook.common.references.SharedReference

/** A way to listen to shared reference data lifecycle events. */
interface ReleaseListener {

    /** Callback when a shared reference that was disposed is released. */
    fun onReleased(reference: SharedReference<Any?>, stacktrace: Throwable?)

    /** Define if this listener needs a stack trace of the deallocation. */
    fun requiresStackTrace(): Boolean
}
