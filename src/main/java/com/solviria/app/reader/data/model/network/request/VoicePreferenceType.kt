/*
 * Serializable enum classifying a preferred voice as either PUBLIC or CLONE.
 */
package com.solviria.app.reader.data.model.network.request

import kotlinx.serialization.Serializable

@Serializable
enum class VoicePreferenceType {
    PUBLIC,
    CLONE,
}
