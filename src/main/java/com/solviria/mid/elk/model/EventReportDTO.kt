/*
 * Flattens EventReport's common and event fields into one record; eventValue is typed Any?, so it
 * need not be a map.
 */
package com.solviria.mid.elk.model

data class EventReportDTO(
    val logTime: Long,
    val userAgent: EventCommonData.UserAgent,
    val device: EventCommonData.Device,
    val os: EventCommonData.OS,
    val userId: String,
    val deviceId: String,
    val userType: Int,
    val lang: String,
    val eventType: String,
    val eventValue: Any?,
    val netInfo: EventData.NetInfo?
)
