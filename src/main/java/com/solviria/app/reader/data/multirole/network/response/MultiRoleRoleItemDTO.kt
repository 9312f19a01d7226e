/*
 * Holds one role entry from a multi-role response. itemType, characterId and name must be given,
 * while every descriptive and voice field is nullable and defaults to null.
 */
package com.solviria.app.reader.data.multirole.network.response

data class MultiRoleRoleItemDTO(
    val itemType: String,
    val characterId: String,
    val name: String,
    val desc: String? = null,
    val gender: String? = null,
    val ageGroup: String? = null,
    val mentionCount: Int? = null,
    val classicLines: String? = null,
    val voiceType: String? = null,
    val voiceId: String? = null,
    val voiceEngine: String? = null,
    val voiceName: String? = null,
    val voiceAvatar: String? = null,
)
