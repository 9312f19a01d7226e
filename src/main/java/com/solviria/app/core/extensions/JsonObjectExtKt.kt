/*
 * Flattens a JSON object into a map of its string, number and boolean fields; nulls, nested
 * objects and arrays are left out.
 */
package com.solviria.app.core.extensions

import org.json.JSONObject

fun JSONObject.toMap(): Map<String, Any> {
    val map = mutableMapOf<String, Any>()
    val keys = keys()

    while (keys.hasNext()) {
        val key = keys.next()
        val value = opt(key)

        when (value) {
            null, JSONObject.NULL -> {} // 跳过 null
            is String, is Number, is Boolean -> map[key] = value
        }
    }
    return map
}
