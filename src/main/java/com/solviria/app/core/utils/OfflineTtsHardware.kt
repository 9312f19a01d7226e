/*
 * Captures, once per process, the device facts that decide whether offline text-to-speech may run:
 * 64-bit ARM support, memory size and where that figure came from, SoC model and API level.
 * getOrCreate detects them lazily with double-checked locking on the application context and
 * caches the snapshot; validationError then turns it into a Chinese reason string, or null when
 * every requirement holds. Unknown facts are kept as null so validation rejects them rather than
 * guessing.
 */
package com.solviria.app.core.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import app.log.ReaderLogger

data class OfflineTtsHardware(
    val supportsArm64: Boolean?,
    val memoryBytes: Long?,
    val memorySource: String?,
    val socModel: String?,
    val sdkVersion: Int,
) {
    /**
     * Checks run in order and the first failure wins: API below 33, arm64 not confirmed true (null
     * fails too), unknown memory, then a threshold picked by source. E.g. 7.6e9 bytes passes when
     * read from KERNEL (limit 7 × 1024³ = 7_516_192_768) but fails when ADVERTISED (limit
     * 8_000_000_000); any other source fails.
     */
    fun validationError(): String? {
        val sdk = sdkVersion
        val mem = memoryBytes
        return when {
            sdk < Build.VERSION_CODES.TIRAMISU -> "Android API 不足: actual=$sdk, required=${Build.VERSION_CODES.TIRAMISU}"
            supportsArm64 != true -> "ARM64 不支持或未知: supportsArm64=$supportsArm64"
            mem == null -> "物理内存未知"
            memorySource == "ADVERTISED" -> if (mem < 8_000_000_000L) {
                "标称物理内存不足: actualBytes=$mem, requiredBytes=8000000000"
            } else {
                null
            }
            memorySource == "KERNEL" -> if (mem < 7_516_192_768L) {
                "内核可见内存不足: actualBytes=$mem, requiredBytes=7516192768"
            } else {
                null
            }
            else -> "内存来源未知: memorySource=$memorySource"
        }
    }

    companion object {
        @Volatile
        private var instance: OfflineTtsHardware? = null

        fun getOrCreate(context: Context): OfflineTtsHardware {
            return instance ?: synchronized(this) {
                instance ?: detectHardware(context.applicationContext).also { instance = it }
            }
        }

        private fun detectHardware(context: Context): OfflineTtsHardware {
            // runCatching turns any failure reading the ABI list into null, meaning unknown.
            val supportsArm64 = runCatching { Build.SUPPORTED_64_BIT_ABIS.contains("arm64-v8a") }.getOrNull()
            var memorySource = "KERNEL"
            val memoryBytes = try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
                if (am != null) {
                    val mi = ActivityManager.MemoryInfo()
                    am.getMemoryInfo(mi)
                    // advertisedMem (API 34+) is the marketed RAM size; if the field is missing at
                    // runtime, totalMem is used and the source stays KERNEL because it is switched
                    // only after a successful read.
                    val bytes = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        try {
                            val advertised = mi.advertisedMem
                            memorySource = "ADVERTISED"
                            advertised
                        } catch (e: NoSuchFieldError) {
                            ReaderLogger.warn(
                                "OfflineTtsHardware",
                                "advertisedMem unavailable, using totalMem; sdk=${Build.VERSION.SDK_INT}",
                                e,
                            )
                            mi.totalMem
                        }
                    } else {
                        mi.totalMem
                    }
                    // Zero or negative readings become null, which validationError reports as
                    // unknown memory.
                    bytes.takeIf { it > 0 }
                } else {
                    null
                }
            } catch (e: Exception) {
                ReaderLogger.warn("OfflineTtsHardware", "Memory information unavailable", e)
                null
            }
            // The source is dropped whenever the size is unknown, so memorySource is non-null only
            // alongside memoryBytes.
            val resolvedSource = memoryBytes?.let { memorySource }

            val socModel = runCatching {
                // SOC_MODEL exists from API 31; blank or "unknown" values are stored as null.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    Build.SOC_MODEL.takeIf { it.isNotBlank() && !it.equals("unknown", ignoreCase = true) }
                } else {
                    null
                }
            }.getOrNull()

            return OfflineTtsHardware(
                supportsArm64 = supportsArm64,
                memoryBytes = memoryBytes,
                memorySource = resolvedSource,
                socModel = socModel,
                sdkVersion = Build.VERSION.SDK_INT,
            )
        }
    }
}
