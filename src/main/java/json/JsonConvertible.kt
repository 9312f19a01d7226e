package json

import org.json.JSONObject

/**
 * A value that has a JSON object form.
 */
interface JsonConvertible {
    fun toJSON(): JSONObject
}
