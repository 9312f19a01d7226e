/*
 * Wraps a rights JSON object and parses its optional "end" string into an Instant.
 */
package rights

import org.json.JSONObject
import org.readium.r2.shared.extensions.optNullableString
import org.readium.r2.shared.util.Instant

data class PotentialRights(private val json: JSONObject) {
    private val endTime: Instant? = json.optNullableString("end")?.let { Instant.parse(it) }
}
