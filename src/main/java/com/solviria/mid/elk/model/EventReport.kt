/*
 * Pairs a single event with its common context, nested rather than flattened as in EventReportDTO.
 */
package com.solviria.mid.elk.model

data class EventReport(
    val common: EventCommonData,
    val event: EventData
)
