/*
 * Watches activity lifecycle callbacks and calls CbasInitializer.stopAllProcessors when an
 * activity pauses or stops while the app's process no longer reports foreground importance. Only
 * the pause and stop callbacks do anything; the rest are empty. Both run the same check, so
 * stopAllProcessors can be called twice while the app moves to the background.
 */
package app.foreground

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import app.renratia.CbasInitializer

class ForegroundLifecycleObserver : Application.ActivityLifecycleCallbacks {

    /**
     * 判断App是否处于前台
     */
    private fun isAppInForeground(context: Context): Boolean {
        // Looks for a running process whose name equals the package name and whose importance is
        // IMPORTANCE_FOREGROUND; a null process list or no match counts as background.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val processes = am.runningAppProcesses
        processes?.forEach {
            if (it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                if (it.processName == context.packageName) {
                    return true
                }
            }
        }
        return false
    }

    override fun onActivityPaused(activity: Activity) {
        if (!isAppInForeground(activity)) {
            CbasInitializer.stopAllProcessors()
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

    }

    override fun onActivityDestroyed(activity: Activity) {

    }

    override fun onActivityResumed(activity: Activity) {

    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        if (!isAppInForeground(activity)) {
            CbasInitializer.stopAllProcessors()
        }
    }
}
