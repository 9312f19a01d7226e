/*
 * Gives access to app-wide Android data without a passed-in Application. It reads the app's
 * version name from the package manager. It also finds the running Application by reflection on
 * the framework's ActivityThread and caches it in a field.
 */
package common

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import com.orhanobut.logger.Logger
import java.lang.reflect.InvocationTargetException

object AppHolder {

    private var application: Application? = null

    fun getVersionName(context: Context?): String {
        // A null context and a failed package lookup both yield an empty string.
        if (context == null) {
            return ""
        }
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            return packageInfo.versionName
        } catch (e: PackageManager.NameNotFoundException) {
            Logger.e("获取版本号失败", e)
        }
        return ""
    }

    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    fun getApplication(): Application? {
        // Only a non-null result is cached, so a failed lookup is retried on each call.
        if (application != null) {
            return application
        }
        try {
            val activityThreadClass = Class.forName("android.app.ActivityThread")
            val currentActivityThreadMethod =
                activityThreadClass.getDeclaredMethod("currentActivityThread")
            currentActivityThreadMethod.isAccessible = true
            val currentActivityThread = currentActivityThreadMethod.invoke(null)

            val applicationMethod = activityThreadClass.getDeclaredMethod("getApplication")
            applicationMethod.isAccessible = true

            application = applicationMethod.invoke(currentActivityThread) as Application?
        } catch (e: Exception) {
            // Only these four reflection failures are logged and turn into a null result; any
            // other exception propagates to the caller.
            if (e is ClassNotFoundException ||
                e is NoSuchMethodException ||
                e is IllegalAccessException ||
                e is InvocationTargetException
            ) {
                Logger.e("获取 Application 失败", e)
            } else {
                throw e
            }
        }

        return application
    }
}
