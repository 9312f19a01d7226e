/*
 * Reads the host app's label, version name, version code and package name from PackageManager
 * during init, and loads a device identifier from the supplied provider on an IO coroutine.
 * current() returns these five values as a map for the RN side, or an empty map before init. The
 * device id arrives asynchronously, so a current() call made soon after init can still carry an
 * empty deviceId.
 */
package com.solviria.rn.host

import android.content.Context
import android.os.Build
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.log.ReaderLogger

internal object RNAppInfo {

    /**
     * These fields keep their "" or 0 defaults when init has not run or the PackageManager lookup
     * throws before reaching them.
     */
    private var appName: String = ""

    private var appVersion: String = ""

    private var buildVersion: Long = 0

    private var bundleId: String = ""

    @Volatile
    private var deviceId: String = ""
    private var appContext: Context? = null
    private var dependencies: RNHostDependencies? = null

    fun init(context: Context, dependencies: RNHostDependencies) {
        ReaderLogger.info("RNAppInfo", "init()")
        appContext = context.applicationContext
        this.dependencies = dependencies

        // A lookup failure is only printed, so init still goes on to start the device id load.
        try {
            val pm = appContext!!.packageManager
            val info = pm.getPackageInfo(appContext!!.packageName, 0)
            appName = pm.getApplicationLabel(appContext!!.applicationInfo).toString()
            appVersion = info.versionName ?: ""
            // On API 28 and above, longVersionCode also carries versionCodeMajor in its upper 32
            // bits; older devices widen the int versionCode.
            buildVersion =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    info.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    info.versionCode.toLong()
                }
            bundleId = appContext!!.packageName
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // The scope is not kept, so this load cannot be cancelled; if the provider throws, the
        // error is logged and deviceId keeps its previous value.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                setDeviceId(dependencies.deviceIdProvider())
                ReaderLogger.info("RNAppInfo", "deviceId loaded: ${getDeviceId()}")
            } catch (e: Exception) {
                ReaderLogger.error("RNAppInfo", "deviceId load failed", e)
            }
        }
    }

    fun current(): Map<String, Any> {
        // A null appContext serves as the marker that init has not run yet.
        if (appContext == null) {
            ReaderLogger.warn("RNAppInfo", "current() called before init(context)")
            return emptyMap()
        }
        return mapOf(
            "appName" to appName,
            "appVersion" to appVersion,
            "buildVersion" to buildVersion,
            "bundleId" to bundleId,
            "deviceId" to deviceId
        )
    }

    /**
     * 写入设备标识。线程安全。
     */
    fun setDeviceId(value: String) {
        deviceId = value
    }

    fun getDeviceId(): String = deviceId
}
