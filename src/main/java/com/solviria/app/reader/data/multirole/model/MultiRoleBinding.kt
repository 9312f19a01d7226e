/*
 * Pairs one character with a voice, given by type and id.
 */
package com.solviria.app.reader.data.multirole.model

data class MultiRoleBinding(
    val characterId: String,
    val voiceType: MultiRoleVoiceType,
    val voiceId: String,
)
