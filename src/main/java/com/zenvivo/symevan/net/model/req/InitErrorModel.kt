/*
 * Gson request body for an init error, serialized as device_id, app_key and message, each with a
 * default value.
 */
package com.zenvivo.symevan.net.model.req

import com.google.gson.annotations.SerializedName

data class InitErrorModel(
    @SerializedName("device_id") private val deviceId: String = "init_id",
    @SerializedName("app_key") private val appKey: String = " ",
    @SerializedName("message") private val message: String = " "
)
