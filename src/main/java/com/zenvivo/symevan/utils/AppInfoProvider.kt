package com.zenvivo.symevan.utils

import android.annotation.SuppressLint
import android.app.Application
import android.provider.Settings
import java.util.UUID

/**
 * App and device identity for the CBAS reporter (written from its callers): the app key the
 * processor salts into its hash key, and the device id sent as udid.
 */
class AppInfoProvider private constructor() {

    @Volatile private var udid: String? = null

    /** The app's key: its package name. */
    fun getAppKey(application: Application): String = application.packageName

    /** ANDROID_ID, or a random id kept in the app's preferences when there is none. */
    @SuppressLint("HardwareIds")
    fun getUDID(application: Application): String {
        udid?.let { return it }
        val androidId = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
        val id = if (!androidId.isNullOrEmpty()) androidId else {
            val prefs = application.getSharedPreferences("symevan_app_info", Application.MODE_PRIVATE)
            prefs.getString("udid", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("udid", it).apply() }
        }
        udid = id
        return id
    }

    companion object {
        @get:JvmName("lazyInstance")
        private val instance by lazy { AppInfoProvider() }

        @JvmStatic
        fun getInstance(): AppInfoProvider = instance
    }
}
