package org.readium.adapter.txtlegado.navigator

import cx.s_2
import kotlinx.serialization.json.Json

/**
 * Turns preferences into JSON text and back with the default kotlinx Json configuration.
 */
class LegadoTxtPreferencesSerializer : s_2<LegadoTxtPreferences> {

    override fun a(preferences: LegadoTxtPreferences): String =
        Json.encodeToString(LegadoTxtPreferences.serializer(), preferences)

    override fun b(preferences: String): LegadoTxtPreferences =
        Json.decodeFromString(LegadoTxtPreferences.serializer(), preferences)
}
