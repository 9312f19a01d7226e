package com.solviria.app.core.utils

import android.os.Handler
import android.os.Looper

object MainThreadUtils {
private val MAIN_HANDLER = Handler(Looper.getMainLooper())

/**
 * Run on the main thread, immediately if already on it.
 */
@JvmStatic
fun runOnMain(runnable: Runnable) {
    // Runs synchronously on the main thread, so the runnable may finish before this returns.
    if (Looper.myLooper() == Looper.getMainLooper()) {
        runnable.run()
    } else {
        MAIN_HANDLER.post(runnable)
    }
}

/**
 * Run on the main thread after a delay (milliseconds).
 */
@JvmStatic
fun runOnMainDelayed(delayMillis: Long, runnable: Runnable) {
    // Always posts, even on the main thread; a zero delay still runs on a later loop pass.
    MAIN_HANDLER.postDelayed(runnable, delayMillis)
}
}
