/*
 * Converts a string-keyed map into an Android Bundle or a query string; the Bundle form keeps
 * common primitive types and nests inner maps as child bundles.
 */
package com.solviria.app.core.extensions

import android.os.Bundle
import java.net.URLEncoder

fun Map<String, Any?>.toBundle(): Bundle {
    val bundle = Bundle()

    forEach { (key, value) ->
        when (value) {
            // A null value is still written so the key exists in the bundle.
            null -> bundle.putString(key, null)
            is String -> bundle.putString(key, value)
            is Int -> bundle.putInt(key, value)
            is Long -> bundle.putLong(key, value)
            is Boolean -> bundle.putBoolean(key, value)
            is Double -> bundle.putDouble(key, value)
            is Float -> bundle.putFloat(key, value)
            is Map<*, *> -> bundle.putBundle(key, (value as Map<String, Any?>).toBundle())
            else -> bundle.putString(key, value.toString()) // fallback
        }
    }

    return bundle
}


/**
 * 转字符串，可选是否进行 URL 编码
 *
 * @param urlEncode 是否对键值进行 URL 编码
 * @return 形如：key1=value1&key2=value2
 */
fun Map<String, Any?>.toQueryString(urlEncode: Boolean): String {
    // Pairs follow map iteration order; a null value appears as the text null, and with encoding
    // spaces become plus signs.
    return this.entries.joinToString("&") { (key, value) ->
        if (urlEncode) {
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value.toString(), "UTF-8")}"
        } else {
            "$key=$value"
        }
    }
}
