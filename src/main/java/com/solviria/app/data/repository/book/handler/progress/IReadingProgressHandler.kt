/*
 * Converts between locator JSON strings and a total-progression number, and either direction may
 * throw JSONException.
 */
package com.solviria.app.data.repository.book.handler.progress

import org.json.JSONException

interface IReadingProgressHandler {
    @Throws(JSONException::class)
    fun parseTotalProgression(locatorJsonString: String): Double

    @Throws(JSONException::class)
    fun toLocatorJsonString(progress: String): String
}
