/*
 * Immutable context attached to each event report: log time, client channel and version, device,
 * OS, user and device ids, user type and language, with no nullable fields or defaults.
 */
package com.solviria.mid.elk.model

data class EventCommonData(
    val logTime: Long,
    val userAgent: UserAgent,
    val device: Device,
    val os: OS,
    val userId: String,
    val deviceId: String,
    val userType: Int,
    val lang: String,
) {
    data class UserAgent(
        val channel: String,
        val version: String,
    )

    data class Device(
        val model: String,
        val brand: String,
    )

    data class OS(
        val type: String,
        val version: String,
    )
}
