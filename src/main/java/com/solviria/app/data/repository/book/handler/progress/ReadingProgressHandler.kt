/*
 * Reads and writes only the totalProgression value inside a locator's locations object. Unlike the
 * RaldeVan helpers, it uses no href.
 */
package com.solviria.app.data.repository.book.handler.progress

import com.solviria.app.core.extensions.toFiniteDoubleOrNull

import org.json.JSONException
import org.json.JSONObject

internal class ReadingProgressHandler : IReadingProgressHandler {
    @Throws(JSONException::class)
    override fun parseTotalProgression(locatorJsonString: String): Double {
        // Malformed JSON throws JSONException. A missing locations object or totalProgression
        // value yields 0.0.
        val root = JSONObject(locatorJsonString)
        return root.optJSONObject("locations")
            ?.optDouble("totalProgression", 0.0)
            ?: 0.0
    }

    @Throws(JSONException::class)
    override fun toLocatorJsonString(progress: String): String {
        return JSONObject().apply {
            put(
                "locations",
                JSONObject().apply {
                    // Stores 0.0 when the extension returns null.
                    put("totalProgression", progress.toFiniteDoubleOrNull() ?: 0.0)
                }
            )
        }.toString()
    }
}
