/*
 * Keeps one offline TTS download run as JSON under a single key in a preferences DataStore, so a
 * model download can be resumed, advanced or replaced. Each public method takes the shared mutex
 * and then reads and writes through readRunLocked and writeRunLocked, so every read-modify-write
 * is atomic across instances. createOrReuseRun writes a new run only when none is stored or the
 * stored one is finished or belongs to another model. An unfinished run for another model must
 * first go through replaceUnfinishedRun.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.squareup.moshi.JsonAdapter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.log.ReaderLogger

internal class OfflineTtsDownloadRunStore(context: Context) {
    private val appContext = context.applicationContext
    private val runAdapter: JsonAdapter<OfflineTtsDownloadRun> =
        MoshiProvider.getMoshi().adapter(OfflineTtsDownloadRun::class.java)

    // A stored run whose voice list no longer matches its catalog is treated as absent.
    private suspend fun readRunLocked(): OfflineTtsDownloadRun? {
        // Reads only the current snapshot of the DataStore, and a missing key yields null.
        val json = appContext.offlineTtsPreference().data.first()[downloadRunKey] ?: return null
        return try {
            val run = runAdapter.fromJson(json) ?: run {
                ReaderLogger.warn("OfflineTtsDownloadRunStore", "Offline download run is empty")
                return null
            }
            // The lists are compared in order, so the same pairs in a different order count as a
            // mismatch.
            val catalogVoices = run.catalog.voices.map { it.voiceId to it.version }
            val snapshotVoices = run.voices.map { it.voiceId to it.version }
            if (catalogVoices != snapshotVoices) {
                ReaderLogger.warn("OfflineTtsDownloadRunStore", "Offline download run does not match its catalog")
                null
            } else {
                run
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            ReaderLogger.warn("OfflineTtsDownloadRunStore", "Offline download run cannot be parsed", error)
            null
        }
    }

    /**
     * Callers must already hold runMutex.
     */
    private suspend fun writeRunLocked(run: OfflineTtsDownloadRun) {
        appContext.offlineTtsPreference().edit { preferences ->
            preferences[downloadRunKey] = runAdapter.toJson(run)
        }
    }

    suspend fun createOrReuseRun(catalog: OfflineModelDownloadDTO): OfflineTtsDownloadRun {
        return runMutex.withLock {
            val existing = readRunLocked()
            // When existing is null the second clause is already true, so the third clause only
            // runs on a non-null run.
            if (
                existing?.status == OfflineTtsDownloadRunStatus.FINISHED ||
                existing?.catalog?.modelId != catalog.modelId ||
                existing.catalog.version != catalog.version
            ) {
                // For example, a stored unfinished run for version 1 with a catalog of version 2
                // throws here instead of silently dropping progress.
                if (existing != null && existing.status != OfflineTtsDownloadRunStatus.FINISHED) {
                    error("Unfinished offline download must be replaced by the coordinator")
                }
                // Returns from the whole function, and withLock still releases the mutex.
                return OfflineTtsDownloadRun(
                    runId = UUID.randomUUID().toString(),
                    catalog = catalog,
                ).also { writeRunLocked(it) }
            } else {
                existing
            }
        }
    }

    suspend fun readLatestRun(): OfflineTtsDownloadRun? {
        return runMutex.withLock { readRunLocked() }
    }

    suspend fun replaceUnfinishedRun(
        oldRunId: String,
        catalog: OfflineModelDownloadDTO,
    ): OfflineTtsDownloadRun {
        return runMutex.withLock {
            val existing = readRunLocked()
            // Fails if another caller replaced or cleared the run since oldRunId was read.
            if (existing == null || existing.runId != oldRunId) {
                error("Offline download changed before replacement")
            }
            // Rejects finished runs and same-model catalogs, which belong to createOrReuseRun.
            require(
                existing.status != OfflineTtsDownloadRunStatus.FINISHED &&
                    (
                        existing.catalog.modelId != catalog.modelId ||
                            existing.catalog.version != catalog.version
                    )
            ) {
                "Offline download replacement requires an unfinished older model"
            }
            OfflineTtsDownloadRun(
                runId = UUID.randomUUID().toString(),
                catalog = catalog,
            ).also { writeRunLocked(it) }
        }
    }

    suspend fun updateRun(
        runId: String,
        transform: (OfflineTtsDownloadRun) -> OfflineTtsDownloadRun,
    ): OfflineTtsDownloadRun? {
        return runMutex.withLock {
            val current = readRunLocked()
            // Returns null when nothing is stored or a newer run has taken over.
            if (current?.runId != runId) {
                null
            } else {
                // The transform runs under the non-reentrant mutex, so calling back into this
                // store from it would deadlock.
                transform(current).also { writeRunLocked(it) }
            }
        }
    }

    private companion object {
        // Shared by all instances so every access to the stored run is serialized.
        private val runMutex = Mutex()
    }
}
