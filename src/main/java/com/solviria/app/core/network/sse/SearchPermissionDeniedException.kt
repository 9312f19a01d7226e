/*
 * Recognizes the search-permission-denied error code 200006 in either an SSE event or a JSON
 * response body, and turns it into an IOException that callers can report.
 */
package com.solviria.app.core.network.sse

import java.io.IOException

import org.json.JSONObject

internal class SearchPermissionDeniedException internal constructor() :
    IOException() {
    companion object {
        private const val serialVersionUID = 8654558117859099343L
        const val ERROR_CODE = 200006

        fun fromResponse(type: String?, data: String): SearchPermissionDeniedException? {
            // An ERROR event whose trimmed data is exactly 200006 matches directly; any other
            // event falls through to parsing the data as a JSON body.
            if (type.equals("ERROR", ignoreCase = true) && data.trim().toIntOrNull() == ERROR_CODE) {
                return SearchPermissionDeniedException()
            }
            return fromBody(data)
        }

        fun fromBody(body: String?): SearchPermissionDeniedException? {
            return if (body.isNullOrBlank()) {
                null
            } else {
                runCatching { JSONObject(body).optInt("code") }
                    .getOrNull()
                    ?.takeIf { it == ERROR_CODE }
                    ?.let { SearchPermissionDeniedException() }
            }
        }
    }
}
