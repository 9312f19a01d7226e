/*
 * One event: a type string, a free-form key/value payload and optional network info that defaults
 * to null.
 */
package com.solviria.mid.elk.model

data class EventData(
    val eventType: String,
    val eventValue: Map<String, Any?>,
    val netInfo: NetInfo? = null
) {
    data class NetInfo(
        val netCarrier: String,
        val netType: String,
        val vpn: Int,
    )
}
