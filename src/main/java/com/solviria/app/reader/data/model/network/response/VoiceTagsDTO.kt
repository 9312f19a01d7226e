/*
 * Carries scene and texture tag lists from a response, both empty by default.
 */
package com.solviria.app.reader.data.model.network.response

import app.voice2.VoiceTag

data class VoiceTagsDTO(
    val sceneTags: List<VoiceTag> = emptyList(),
    val textureTags: List<VoiceTag> = emptyList()
)
