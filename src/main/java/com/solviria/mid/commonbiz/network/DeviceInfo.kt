/*
 * Moshi JSON shape for device details, mapping each property to a snake_case key such as
 * os_version, with sdk_version as a number.
 */
package com.solviria.mid.commonbiz.network

import com.squareup.moshi.Json

internal data class DeviceInfo(
    @Json(name = "brand")
    val brand: String,

    @Json(name = "model")
    val model: String,

    @Json(name = "manufacturer")
    val manufacturer: String,

    @Json(name = "os")
    val os: String,

    @Json(name = "os_version")
    val osVersion: String,

    @Json(name = "sdk_version")
    val sdkVersion: Int
)
