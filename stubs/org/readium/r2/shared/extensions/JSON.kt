// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; JSON reading helpers.
package org.readium.r2.shared.extensions

import org.json.JSONObject

/** The string at [name], or null when absent or JSON null (optString would give "null"). */
public fun JSONObject.optNullableString(name: String, remove: Boolean = false): String? {
    if (!has(name) || isNull(name)) return null
    val value = opt(name)?.toString()
    if (remove) this.remove(name)
    return value
}
