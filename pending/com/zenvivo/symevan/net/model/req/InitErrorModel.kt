package com.zenvivo.symevan.net.model.req

import json.JsonName

/**
 * Every field has a default, so an instance can be built with no arguments; device_id then falls
 * back to "init_id".
 */
data class InitErrorModel(
    @JsonName("device_id") private val deviceId: String = "init_id",
    @JsonName("app_key") private val appKey: String = " ",
    @JsonName("message") private val message: String = " "
)
