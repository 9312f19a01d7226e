/*
 * Keeps one offline model update action as JSON under a single preference key, so each begin
 * overwrites whatever record was there. begin stores a new RUNNING record with a random id.
 * updateProgress and finish then change that record only while the stored one still has the same
 * actionId. Every public method runs inside one Mutex, so each read-then-write on the key
 * completes before another starts in this instance.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OfflineModelUpdateActionStore(
    context: Context,
) {
    private val appContext = context.applicationContext
    private val actionAdapter = MoshiProvider.getMoshi().adapter(OfflineModelUpdateAction::class.java)
    private val mutex = Mutex()

    suspend fun begin(catalog: OfflineModelDownloadDTO): OfflineModelUpdateAction = mutex.withLock {
        val action = OfflineModelUpdateAction(
            actionId = UUID.randomUUID().toString(),
            modelId = catalog.modelId,
            version = catalog.version,
            status = OfflineModelUpdateStatus.RUNNING,
        )
        saveAction(action)
        action
    }

    suspend fun finish(
        action: OfflineModelUpdateAction,
        status: OfflineModelUpdateStatus,
        error: String? = null,
    ) = mutex.withLock {
        // A missing key gives null here, which fails the id check below, so nothing is written.
        val current = appContext.offlineTtsPreference().data.first()[modelUpdateActionKey]
            ?.let(actionAdapter::fromJson)
        // A handle whose record was replaced by a later begin has a different actionId and is
        // ignored.
        if (current?.actionId == action.actionId) {
            saveAction(
                current.copy(
                    status = status,
                    progressPercent = if (status == OfflineModelUpdateStatus.SUCCEEDED) 100 else current.progressPercent,
                    error = error,
                ),
            )
        }
    }

    suspend fun read(): OfflineModelUpdateAction? = mutex.withLock {
        val raw = appContext.offlineTtsPreference().data
            .first()[modelUpdateActionKey]
            ?: return null
        // A missing key returns null, but unparsable JSON or a blank id, model or version is
        // rethrown as OfflineModelStateException.
        try {
            val action = requireNotNull(actionAdapter.fromJson(raw)) { "Empty offline model update action" }
            require(action.actionId.isNotBlank() && action.modelId.isNotBlank() && action.version.isNotBlank())
            action
        } catch (exception: Exception) {
            throw OfflineModelStateException("Invalid offline model update action", exception)
        }
    }

    suspend fun updateProgress(
        action: OfflineModelUpdateAction,
        percent: Int,
    ): Unit = mutex.withLock {
        require(percent in 0..99) { "Running model update progress must be below 100%" }
        val current = appContext.offlineTtsPreference().data
            .first()[modelUpdateActionKey]
            ?.let(actionAdapter::fromJson)
        // Late progress for a replaced or no longer RUNNING action is dropped, so it cannot bring
        // back a finished record.
        if (current?.actionId != action.actionId || current.status != OfflineModelUpdateStatus.RUNNING) {
            return
        }
        // Progress only ever moves forward.
        if (percent > (current.progressPercent ?: -1)) {
            saveAction(current.copy(progressPercent = percent))
        }
    }

    /**
     * Called only while the mutex is held, and it replaces the whole stored record.
     */
    private suspend fun saveAction(action: OfflineModelUpdateAction) {
        appContext.offlineTtsPreference().edit { preferences ->
            preferences[modelUpdateActionKey] = actionAdapter.toJson(action)
        }
    }
}
