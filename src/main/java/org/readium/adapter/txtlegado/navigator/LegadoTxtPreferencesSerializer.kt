/*
 * Turns preferences into a JSON string and back with the default kotlinx.serialization Json
 * instance and the class's generated serializer; deserialize throws when the string does not match
 * that serializer.
 */
package org.readium.adapter.txtlegado.navigator

import org.readium.r2.navigator.preferences.PreferencesSerializer
import kotlinx.serialization.json.Json

class LegadoTxtPreferencesSerializer : PreferencesSerializer<LegadoTxtPreferences> {

    override fun serialize(preferences: LegadoTxtPreferences): String =
        Json.encodeToString(LegadoTxtPreferences.serializer(), preferences)

    override fun deserialize(preferences: String): LegadoTxtPreferences =
        Json.decodeFromString(LegadoTxtPreferences.serializer(), preferences)
}
