/*
 * Request payload pairing one character with a voice of a given type.
 */
package com.solviria.app.reader.data.multirole.network.request

data class MultiRoleBindingDTO(
    val characterId: String,
    val voiceType: String,
    val voiceId: String
)
