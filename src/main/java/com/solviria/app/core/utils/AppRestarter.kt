package com.solviria.app.core.utils

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Process

/**
 * Restarts the app: starts [launcher] as the root of a fresh task, then ends this process so the
 * next start builds the application (and its container) again from the current settings.
 */
object AppRestarter {

    fun restartApp(context: Context, launcher: Class<out Activity>) {
        val intent = Intent(context, launcher)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
        Process.killProcess(Process.myPid())
    }
}
