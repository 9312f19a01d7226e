package com.evtanix.android.monitor.utils

import android.util.Log

/**
 * The monitor SDK's own log facade (written from its callers): tag first, message then optional
 * String.format arguments; the error forms may carry the Throwable before the message.
 */
object MonitorLog {
    /** Whether the monitor logs its HTTP traffic (off unless the host turns it on). */
    @Volatile
    @JvmStatic
    var enabled: Boolean = false

    @JvmStatic fun isEnabled(): Boolean = enabled

    private fun format(msg: String?, args: Array<out Any?>): String =
        if (msg == null) "" else if (args.isEmpty()) msg else String.format(msg, *args)

    @JvmStatic fun d(tag: String, msg: String?, vararg args: Any?) { Log.d(tag, format(msg, args)) }
    @JvmStatic fun i(tag: String, msg: String?, vararg args: Any?) { Log.i(tag, format(msg, args)) }
    @JvmStatic fun w(tag: String, msg: String?, vararg args: Any?) { Log.w(tag, format(msg, args)) }
    @JvmStatic fun e(tag: String, msg: String?, vararg args: Any?) { Log.e(tag, format(msg, args)) }
    @JvmStatic fun e(tag: String, tr: Throwable?, msg: String?, vararg args: Any?) { Log.e(tag, format(msg, args), tr) }
    @JvmStatic fun log(tag: String, msg: String?, vararg args: Any?) = i(tag, msg, *args)
    @JvmStatic fun info(tag: String, msg: String?, vararg args: Any?) = i(tag, msg, *args)
    @JvmStatic fun debug(tag: String, msg: String?, vararg args: Any?) = d(tag, msg, *args)
    @JvmStatic fun warn(tag: String, msg: String?, vararg args: Any?) = w(tag, msg, *args)
    @JvmStatic fun error(tag: String, msg: String?, vararg args: Any?) = e(tag, msg, *args)
    @JvmStatic fun logError(tag: String, tr: Throwable?, msg: String?, vararg args: Any?) = e(tag, tr, msg, *args)
}
