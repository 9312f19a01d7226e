/*
 * Rewrites the JSON-encoded per-owner voice preference store when the active owner changes. It
 * decodes the store and runs a one-time move of the legacy recent-voice keys, guarded by a version
 * key. It then updates guest or member bookkeeping and writes the store back under the same key.
 * The caller supplies a MutablePreferences, such as the one in a DataStore edit block, and must
 * persist it afterwards.
 */
package com.solviria.app.reader.preference

import androidx.datastore.preferences.core.MutablePreferences
import com.solviria.app.reader.data.model.local.GuestVoicePreferenceMigration
import com.solviria.app.reader.data.model.local.LegacyRecentVoiceMigration
import com.solviria.app.reader.data.model.local.VoicePreferenceOwner
import com.solviria.app.reader.data.model.local.VoicePreferenceOwnerType
import com.solviria.app.reader.data.model.local.VoicePreferenceStoreState
import com.solviria.app.reader.data.model.local.withUpdatedAccount
import kotlinx.serialization.json.Json
import app.log.ReaderLogger

internal fun switchVoicePreferenceOwner(
    preferences: MutablePreferences,
    owner: VoicePreferenceOwner,
    migrationTime: Long,
    previousOwner: VoicePreferenceOwner?
) {
    var store = ReaderPreference.decodeVoicePreferenceStore(preferences[voicePreferenceStoreV2])
    // One-time move of the legacy recent-voice keys into the per-owner store.
    if ((preferences[recentVoiceMigrationVersion] ?: 0) < 1) {
        val legacyVoiceIds = ReaderPreference.decodeVoiceIdList(preferences[recentVoiceId])
        if (legacyVoiceIds.isNotEmpty()) {
            store = store.withUpdatedAccount(owner.key) { accountState ->
                if (accountState.recentVoiceIds.isEmpty()) {
                    accountState.copy(recentVoiceIds = legacyVoiceIds.take(20))
                } else {
                    accountState
                }
            }.copy(
                legacyRecentMigration = LegacyRecentVoiceMigration(
                    ownerKey = owner.key,
                    playbackVoiceIds = legacyVoiceIds,
                    migrationTime = migrationTime
                )
            )
        }
        // These keys are removed even when the legacy list was empty, so the move is still marked
        // done.
        preferences.remove(recentVoiceId)
        preferences.remove(favoriteVoiceId)
        preferences.remove(pendingRecentVoices)
        preferences.remove(pendingFavoriteVoiceOperations)
        preferences[recentVoiceMigrationVersion] = 1
    }

    store = when (owner.type) {
        // A guest owner only records itself as the last guest and clears any pending
        // guest-to-member announcement.
        VoicePreferenceOwnerType.GUEST -> store.copy(lastGuestOwnerKey = owner.key, guestMigration = null)
        VoicePreferenceOwnerType.MEMBER -> {
            // A guest previous owner wins. Otherwise the last recorded guest key is used, which
            // may be null.
            val guestOwnerKey = previousOwner
                ?.takeIf { it.type == VoicePreferenceOwnerType.GUEST }
                ?.key
                ?: store.lastGuestOwnerKey
            val guestState = guestOwnerKey?.let(store.accounts::get)
            // Announce when the guest has pending recents or pending favorite operations, or when
            // the legacy migration was attributed to that guest.
            val shouldAnnounce = (guestState != null &&
                !(guestState.pendingRecentVoices.isEmpty() && guestState.pendingFavoriteOperations.isEmpty())) ||
                store.legacyRecentMigration?.ownerKey == guestOwnerKey
            val nextStore = store.transferVoicePreferences(
                sourceOwnerKey = guestOwnerKey,
                targetOwnerKey = owner.key,
                recentLimit = 20
            )
            // Logs only when the transfer returned a store that is not equal to the input.
            if (nextStore != store) {
                ReaderLogger.info(
                    "RecentVoicesManager",
                    "migrate guest offline voice preferences completed"
                )
            }
            nextStore.copy(
                guestMigration = if (shouldAnnounce && guestOwnerKey != null) {
                    GuestVoicePreferenceMigration(
                        sourceOwnerKey = guestOwnerKey,
                        targetOwnerKey = owner.key
                    )
                } else {
                    null
                }
            )
        }
    }

    val serialized = Json.encodeToString(VoicePreferenceStoreState.serializer(), store)
    preferences[voicePreferenceStoreV2] = serialized
}
