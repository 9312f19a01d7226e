/*
 * Pairs an event name, empty by default, with its JSON field map.
 */
package com.zenvivo.symevan.net.model.req

data class DawnInfoDetailModel(
    var event: String = "",
    var json: Map<String, Any>
)
