package utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Process
import java.security.MessageDigest

object AppUtils {
    /** The time a log batch is sent: epoch milliseconds as text. */
    fun logTime(): String = System.currentTimeMillis().toString()

    /** Lower-case hex MD5 of the UTF-8 text; a null text counts as empty. */
    fun md5(text: String?): String =
        MessageDigest.getInstance("MD5").digest(text.orEmpty().toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** versionName of the installed package; empty when the package manager has none. */
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()

    /** True when this process is the application's main process (its name equals the package name). */
    fun isMainProcess(application: Application): Boolean {
        val name = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) Application.getProcessName()
        else (application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).runningAppProcesses
            ?.firstOrNull { it.pid == Process.myPid() }?.processName
        return name == application.packageName
    }
}
