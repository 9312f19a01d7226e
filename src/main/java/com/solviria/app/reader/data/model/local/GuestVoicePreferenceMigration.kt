package com.solviria.app.reader.data.model.local

import kotlinx.serialization.Serializable

/**
 * A guest's voice preferences moved to a member account: the guest key stays pending for that
 * member until its queued changes are synced.
 */
@Serializable
data class GuestVoicePreferenceMigration(
    val sourceOwnerKey: String,
    val targetOwnerKey: String,
)
