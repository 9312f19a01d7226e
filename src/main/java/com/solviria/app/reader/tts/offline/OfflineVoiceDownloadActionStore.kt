/*
 * Keeps one download action record per voice as a single JSON snapshot in the offline TTS
 * preferences DataStore. Each public call takes the shared mutex and reads the whole snapshot.
 * `begin` and `update` then write the changed list back, so their read-modify-write steps never
 * interleave across store instances. `begin` replaces any earlier record for the voice with a
 * fresh RUNNING action that has a new random id. A snapshot that is unreadable or holds duplicate
 * voices is logged and treated as empty.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.solviria.app.core.utils.MoshiProvider
import com.squareup.moshi.JsonAdapter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.log.ReaderLogger

internal class OfflineVoiceDownloadActionStore(context: Context) {
    private val appContext = context.applicationContext
    private val adapter: JsonAdapter<OfflineVoiceDownloadActions> =
        MoshiProvider.getMoshi().adapter(OfflineVoiceDownloadActions::class.java)

    suspend fun begin(voiceId: String, version: String): OfflineVoiceDownloadAction = mutex.withLock {
        val action = OfflineVoiceDownloadAction(
            voiceId = voiceId,
            version = version,
            actionId = UUID.randomUUID().toString(),
            status = OfflineVoiceDownloadActionStatus.RUNNING
        )
        val current = readLocked()
        // Dropping the old record before appending keeps at most one record per voice, which
        // `readLocked` requires.
        writeLocked(current.copy(records = current.records.filterNot { it.voiceId == voiceId } + action))
        action
    }

    suspend fun read(voiceId: String): OfflineVoiceDownloadAction? = mutex.withLock {
        readLocked().records.firstOrNull { it.voiceId == voiceId }
    }

    suspend fun update(
        voiceId: String,
        actionId: String,
        status: OfflineVoiceDownloadActionStatus,
        error: String? = null
    ): OfflineVoiceDownloadAction? = mutex.withLock {
        val current = readLocked()
        // Matching both ids means a caller still holding an action id replaced by a later `begin`
        // gets null and cannot overwrite the newer record.
        val action = current.records.firstOrNull { it.voiceId == voiceId && it.actionId == actionId }
            ?: return@withLock null
        // An interruption only applies to an action that is still running.
        if (status == OfflineVoiceDownloadActionStatus.INTERRUPTED &&
            action.status != OfflineVoiceDownloadActionStatus.RUNNING
        ) {
            return@withLock action
        }
        val updated = action.copy(status = status, error = error)
        writeLocked(
            current.copy(
                records = current.records.map { if (it.voiceId == voiceId) updated else it }
            )
        )
        updated
    }

    /**
     * Callers must already hold the mutex.
     */
    private suspend fun readLocked(): OfflineVoiceDownloadActions {
        // A missing key means nothing has been stored yet.
        val raw = appContext.offlineTtsPreference().data.first()[voiceDownloadActionsKey]
            ?: return OfflineVoiceDownloadActions()
        return try {
            val actions = adapter.fromJson(raw)
                ?: throw IllegalArgumentException("Empty offline voice actions")
            // For example, two records for voice "a" give a set of size 1 against a list of size
            // 2, so the whole snapshot is discarded.
            if (actions.records.map { it.voiceId }.toSet().size != actions.records.size) {
                throw IllegalArgumentException("Duplicated offline voice action")
            }
            actions
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ReaderLogger.error("OfflineVoiceActionStore", "Offline voice action snapshot invalid", error)
            OfflineVoiceDownloadActions()
        }
    }

    private suspend fun writeLocked(value: OfflineVoiceDownloadActions) {
        appContext.offlineTtsPreference().edit { preferences ->
            preferences[voiceDownloadActionsKey] = adapter.toJson(value)
        }
    }

    private companion object {
        // Shared by all store instances so reads and writes are serialized.
        val mutex = Mutex()
    }
}
