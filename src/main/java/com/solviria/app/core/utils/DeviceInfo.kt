package com.solviria.app.core.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build

/**
 * The device facts the app reports (x-os header) and the offline read-aloud engine checks: SoC
 * model, whether 64-bit ARM code runs, total memory (and where that number came from) and the
 * SDK level. Read once per process.
 */
data class DeviceInfo(
    val socModel: String,
    val supportsArm64: Boolean,
    val memoryBytes: Long,
    val memorySource: String,
    val sdkVersion: Int,
) {
    /** Why the offline engine cannot run here (its native libraries are arm64 only), or null. */
    fun blockReason(): String? = if (!supportsArm64) "设备不支持 arm64" else null

    companion object {
        @Volatile
        private var cached: DeviceInfo? = null

        fun getInstance(context: Context): DeviceInfo =
            cached ?: synchronized(this) { cached ?: read(context.applicationContext).also { cached = it } }

        fun of(context: Context): DeviceInfo = getInstance(context)

        fun probe(context: Context): DeviceInfo = getInstance(context)

        private fun read(context: Context): DeviceInfo {
            val soc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Build.SOC_MODEL else Build.HARDWARE
            val arm64 = Build.SUPPORTED_64_BIT_ABIS.any { it == "arm64-v8a" }
            val memInfo = ActivityManager.MemoryInfo()
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            activityManager?.getMemoryInfo(memInfo)
            val (memory, source) = if (activityManager != null && memInfo.totalMem > 0) {
                memInfo.totalMem to "ActivityManager"
            } else {
                readProcMemTotal()?.let { it to "/proc/meminfo" } ?: (0L to "unknown")
            }
            return DeviceInfo(soc.orEmpty(), arm64, memory, source, Build.VERSION.SDK_INT)
        }

        /** MemTotal of /proc/meminfo in bytes. */
        private fun readProcMemTotal(): Long? = runCatching {
            java.io.File("/proc/meminfo").useLines { lines ->
                lines.firstOrNull { it.startsWith("MemTotal:") }
                    ?.filter { it.isDigit() }?.toLongOrNull()?.times(1024)
            }
        }.getOrNull()
    }
}
