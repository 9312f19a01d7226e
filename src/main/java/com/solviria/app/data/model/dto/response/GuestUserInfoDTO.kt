/*
 * Immutable value pairing a device id and reader id with an optional maxCloneVoice.
 */
package com.solviria.app.data.model.dto.response

data class GuestUserInfoDTO(
    val deviceId: String,
    val readerId: String,
    val maxCloneVoice: Int?
)
