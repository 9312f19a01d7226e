/*
 * Network request model wrapping the whole list of voice preference items.
 */
package com.solviria.app.reader.data.model.network.request

data class VoicePreferenceRequest(
    val voices: List<VoicePreferenceItem>,
)
