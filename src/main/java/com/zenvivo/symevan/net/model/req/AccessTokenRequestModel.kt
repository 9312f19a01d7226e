/*
 * Request body for fetching an access token, with the field names Gson writes. Construction throws
 * IllegalArgumentException when appKey, appVersion, deviceId or platformVersion is blank, so no
 * such model exists with those missing. The platform, log version and device model fields have
 * defaults.
 */
package com.zenvivo.symevan.net.model.req

import android.os.Build
import com.google.gson.annotations.SerializedName

// 获取 access_token 所需要的参数模型
data class AccessTokenRequestModel(
    @SerializedName("app_key") val appKey: String,
    @SerializedName("app_version") val appVersion: String,
    @SerializedName("device_id") val deviceId: String,
    @SerializedName("platform_version") val platformVersion: String,
    @SerializedName("platform") val platform: String = "android",
    @SerializedName("log_version") val logVersion: String = "1.2.8",
    @SerializedName("device_info") val deviceInfo: String = Build.MODEL
) {
    // 初始化块用于进行参数校验
    init {
        // 如果必要的字段为空，则抛出异常
        if (appKey.isBlank()) {
            // isBlank also rejects whitespace-only values, so " " fails here just like "". The
            // checks run in declaration order, so the first blank field named is the one reported.
            throw IllegalArgumentException("App Key must not be blank")
        }
        if (appVersion.isBlank()) {
            throw IllegalArgumentException("App Version must not be blank")
        }
        if (deviceId.isBlank()) {
            throw IllegalArgumentException("Device Id must not be blank")
        }
        if (platformVersion.isBlank()) {
            throw IllegalArgumentException("Platform Version must not be blank")
        }
    }
}
