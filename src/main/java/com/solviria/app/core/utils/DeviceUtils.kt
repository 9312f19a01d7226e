/*
 * Reads the device's ANDROID_ID once, normalizes it to a lowercase hex string or the "Unavailable"
 * marker, and keeps that result for the life of the process. It also exposes the build brand and
 * manufacturer in lowercase for vendor checks. getAndroidId caches whatever resolveAndroidId
 * returns, including "Unavailable", so a failed read is not retried.
 */
package com.solviria.app.core.utils

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.provider.Settings
import app.log.ReaderLogger
import java.util.Locale

object DeviceUtils {
    /**
     * Volatile so a value written inside the lock is visible to threads that read it on the
     * unlocked fast path.
     */
    @Volatile
    private var cachedAndroidId: String? = null

    /**
     * Returns the normalized ANDROID_ID, resolved once and then cached.
     */
    fun getAndroidId(context: Context): String {
        return cachedAndroidId ?: synchronized(this) {
            // The second null check inside the lock stops a thread that waited on the lock from
            // resolving the ID again.
            cachedAndroidId ?: resolveAndroidId(context).also {
                cachedAndroidId = it
            }
        }
    }

    /**
     * Locale.ROOT keeps the lowercasing independent of the device language.
     */
    fun getBrand(): String = Build.BRAND.lowercase(Locale.ROOT)

    fun getManufacturer(): String = Build.MANUFACTURER.lowercase(Locale.ROOT)

    /**
     * Both fields are lowercased first, so "HUAWEI" in either one matches.
     */
    fun isHuawei(): Boolean {
        return getManufacturer() == "huawei" || getBrand() == "huawei"
    }

    @SuppressLint("HardwareIds")
    private fun resolveAndroidId(context: Context): String {
        val rawAndroidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: RuntimeException) {
            // Any RuntimeException from the settings read is logged by class name only and treated
            // as a missing ID.
            ReaderLogger.warn("DeviceUtils", "ANDROID_ID read failed: ${e.javaClass.simpleName}")
            null
        }
        val normalizedAndroidId = normalizeAndroidId(rawAndroidId)
        // Logs only whether an ID was found, never the ID itself.
        ReaderLogger.debug("DeviceUtils", "ANDROID_ID initialized: available=${normalizedAndroidId != UNAVAILABLE}")
        return normalizedAndroidId
    }

    /**
     * Trims and lowercases, then rejects null, empty or over-16-character values, non-hex
     * characters, one specific known value, and strings made of only 0, only 1 or only f. Example:
     * " 00AF12 " gives "00af12", while "0000" or "abcg" gives "Unavailable".
     */
    fun normalizeAndroidId(raw: String?): String {
        val value = raw?.trim()?.lowercase(Locale.ROOT) ?: return UNAVAILABLE
        if (value.length !in 1..16) return UNAVAILABLE
        if (!value.all { it in HEX_DIGITS }) return UNAVAILABLE
        if (value == KNOWN_INVALID_ANDROID_ID) return UNAVAILABLE
        if (value.all { it == '0' } || value.all { it == '1' } || value.all { it == 'f' }) {
            return UNAVAILABLE
        }
        return value
    }

    private const val UNAVAILABLE = "Unavailable"
    private const val KNOWN_INVALID_ANDROID_ID = "9774d56d682e549c"
    private val HEX_DIGITS = ('0'..'9') + ('a'..'f')
}
