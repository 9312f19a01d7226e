/*
 * Error-report payload with device ID, app key, signature and message; the SerializedName
 * annotations set its snake_case JSON keys.
 */
package com.zenvivo.symevan.net.model.req

import android.os.Build
import com.google.gson.annotations.SerializedName

/**
 * Platform, OS release and device model default from android.os.Build, so callers need only supply
 * the first four fields.
 */
data class ErrorRequestModel(
    @SerializedName("device_id")
    val deviceId: String,
    @SerializedName("app_key")
    val appKey: String,
    @SerializedName("sign")
    val sign: String,
    @SerializedName("message")
    val message: String,
    @SerializedName("platform")
    val platform: String = "android",
    @SerializedName("platform_version")
    val platformVersion: String = Build.VERSION.RELEASE,
    @SerializedName("device_info")
    val deviceInfo: String = Build.MODEL
)
