/*
 * Extension functions on the store state that pick the owner keys with pending data and fold
 * resolved legacy recent-voice ids into an account's pending list. withResolvedLegacyRecentVoices
 * turns each resolved playback id into a PendingRecentVoice and merges the new entries through
 * withUpdatedAccount. It then removes those ids from the migration and clears the migration once
 * none remain.
 */
package com.solviria.app.reader.data.model.local

fun VoicePreferenceStoreState.pendingOwnerKeys(
    activeMember: VoicePreferenceOwner,
): List<String> {
    val migrationSourceOwnerKey = guestMigration
        ?.takeIf { it.targetOwnerKey == activeMember.key }
        ?.sourceOwnerKey

    // The active member's key comes first, and the guest source key is added only while a
    // migration targets this member.
    return listOf(activeMember.key, migrationSourceOwnerKey).filterNotNull()
}

fun VoicePreferenceStoreState.withResolvedLegacyRecentVoices(
    referencesByPlaybackId: Map<String, VoicePreferenceReference>,
    maxPendingRecentVoices: Int,
): VoicePreferenceStoreState {
    val migration = legacyRecentMigration ?: return this
    val resolvedPlaybackIds = migration.playbackVoiceIds.filter {
        referencesByPlaybackId.containsKey(it)
    }
    if (resolvedPlaybackIds.isEmpty()) return this

    val resolvedEntries = resolvedPlaybackIds.mapNotNull { playbackId ->
        val reference = referencesByPlaybackId[playbackId] ?: return@mapNotNull null
        // Earlier entries in the legacy list get a later timestamp, keeping their order.
        val index = migration.playbackVoiceIds.indexOf(playbackId)
        // With migrationTime 1000, ids at indexes 0 and 2 get addedAt 1000 and 998.
        PendingRecentVoice(
            voiceId = reference.voiceId,
            voiceType = reference.voiceType,
            addedAt = migration.migrationTime - index,
        )
    }

    // New entries come first, so distinctBy keeps them over older duplicates before the list is
    // cut to the limit.
    val updatedState = withUpdatedAccount(migration.ownerKey) { account ->
        account.copy(
            pendingRecentVoices = (resolvedEntries + account.pendingRecentVoices)
                .distinctBy { it.voiceType to it.voiceId }
                .take(maxPendingRecentVoices),
        )
    }

    val remainingPlaybackIds = migration.playbackVoiceIds.filterNot {
        resolvedPlaybackIds.contains(it)
    }
    val updatedMigration = migration.copy(playbackVoiceIds = remainingPlaybackIds)

    return updatedState.copy(
        legacyRecentMigration = updatedMigration.takeIf {
            it.playbackVoiceIds.isNotEmpty()
        },
    )
}

fun VoicePreferenceStoreState.withUpdatedAccount(
    ownerKey: String,
    transform: (VoicePreferenceAccountState) -> VoicePreferenceAccountState,
): VoicePreferenceStoreState {
    // A missing account starts from defaults, so the transform always gets a state.
    val account = accounts[ownerKey] ?: VoicePreferenceAccountState()
    return copy(
        accounts = accounts + (ownerKey to transform(account)),
    )
}
