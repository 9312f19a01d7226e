/*
 * Moshi-adapted record of deviceId and readerId, where only maxCloneVoice is nullable.
 */
package com.solviria.app.data.model.pref

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GuestUserInfoPref(
    val deviceId: String,
    val readerId: String,
    val maxCloneVoice: Int?,
)
