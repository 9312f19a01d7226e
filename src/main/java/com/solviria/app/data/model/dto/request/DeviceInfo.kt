/*
 * Device details for Moshi serialization, each field under an explicit JSON key; the two version
 * fields use snake_case keys.
 */
package com.solviria.app.data.model.dto.request

import com.squareup.moshi.Json

data class DeviceInfo(
    @Json(name = "brand") val brand: String,
    @Json(name = "model") val model: String,
    @Json(name = "manufacturer") val manufacturer: String,
    @Json(name = "os") val os: String,
    @Json(name = "os_version") val osVersion: String,
    @Json(name = "sdk_version") val sdkVersion: Int,
)
