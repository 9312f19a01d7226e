/*
 * Fetches the offline TTS catalog, keeps the first entry whose modelType is "tts", validates it
 * and stores it as a timestamped JSON snapshot in a preferences DataStore. The snapshot then
 * passes through OfflineVoiceManager.refreshCatalog and is returned as Fresh. A request error,
 * server failure, empty or idle result, or invalid model falls back to the cached snapshot, which
 * is validated again when read, or to Empty if no usable cache exists. Cancellation is rethrown at
 * each step rather than turned into a fallback.
 */
package com.solviria.app.reader.tts.offline

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.data.datasource.remote.voice.OfflineModelDataSource
import com.solviria.app.reader.data.model.network.response.OfflineModelDownloadDTO
import com.squareup.moshi.JsonAdapter
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.log.ReaderLogger

internal class OfflineTtsRepository(
    context: Context,
    private val remote: OfflineModelDataSource,
    private val nowMillis: () -> Long = System::currentTimeMillis,
) {
    private val appContext = context.applicationContext
    private val snapshotAdapter: JsonAdapter<OfflineCatalogSnapshot> = MoshiProvider.getMoshi()
        .adapter(OfflineCatalogSnapshot::class.java)
    /**
     * Serializes whole loadCatalog calls so a fetch and its cache write don't interleave with
     * another load; readCachedCatalog takes no lock.
     */
    private val mutex = Mutex()

    suspend fun loadCatalog(): CatalogState = mutex.withLock {
        val result = remote.getOfflineTtsModels()
        // A cancelled request must not be treated as a fallback case.
        if (result is Result.Error && result.exception is CancellationException) {
            throw result.exception
        }
        // Stops here if the caller was cancelled while the request ran, before anything is written
        // to the cache.
        currentCoroutineContext().ensureActive()
        when (result) {
            is Result.Success -> {
                // A success with no "tts" entry still builds and caches a snapshot with a null
                // model, replacing any earlier cached model.
                val model = result.data.firstOrNull { it.modelType == "tts" }
                if (model != null) {
                    try {
                        validateModel(model)
                    } catch (e: OfflineCatalogFormatException) {
                        ReaderLogger.warn(
                            TAG,
                            "Offline catalog rejected: invalid fields",
                            e,
                        )
                        // Returning before the write leaves the previous cache untouched, so a
                        // malformed response never overwrites a valid snapshot.
                        return@withLock cachedOrUnavailable()
                    }
                }
                val snapshot = OfflineCatalogSnapshot(
                    fetchedAtMillis = nowMillis.invoke(),
                    model = model,
                )
                ReaderLogger.info(TAG, "Offline catalog received: hasTtsModel=${model != null}")
                // A failed cache write is only logged; the fresh data is still returned.
                try {
                    appContext.offlineTtsPreference().edit { prefs ->
                        prefs[catalogKey] = snapshotAdapter.toJson(snapshot)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    ReaderLogger.warn(
                        TAG,
                        "Offline catalog cache write failed: ${e.javaClass.simpleName}",
                        e,
                    )
                }
                CatalogState.Fresh(
                    OfflineVoiceManager.refreshCatalog(appContext, snapshot),
                )
            }

            is Result.Error -> {
                ReaderLogger.warn(
                    TAG,
                    "Offline catalog fallback after request error: ${result.exception.javaClass.simpleName}",
                )
                cachedOrUnavailable()
            }

            is Result.Failed -> {
                ReaderLogger.warn(
                    TAG,
                    "Offline catalog fallback after server code=${result.errorCode}",
                )
                cachedOrUnavailable()
            }

            is Result.EmptyData -> cachedOrUnavailable()

            Result.Idle -> cachedOrUnavailable()
        }
    }

    private suspend fun cachedOrUnavailable(): CatalogState {
        readCachedCatalog()?.let { snapshot ->
            ReaderLogger.info(
                TAG,
                "Offline catalog restored from cache: hasTtsModel=${snapshot.model != null}",
            )
            return CatalogState.Cached(snapshot)
        }
        ReaderLogger.info(TAG, "Offline catalog unavailable without valid cache")
        return CatalogState.Empty
    }

    /**
     * Throws OfflineCatalogFormatException on the first broken rule. For example, with
     * supportedLanguages ["en"], a voice whose lang is "fr" is rejected. An empty or blank
     * language entry is also rejected.
     */
    private fun validateModel(model: OfflineModelDownloadDTO) {
        if (!(model.modelId.isNotBlank() && model.modelType == "tts" &&
            model.version.isNotBlank() && model.manifestUrl.isNotBlank() &&
            model.packageSizeBytes > 0L && model.supportedLanguages.isNotEmpty())
        ) throw OfflineCatalogFormatException("Invalid model fields")
        if (!model.supportedLanguages.all { it.isNotBlank() }) {
            throw OfflineCatalogFormatException("Invalid model fields")
        }
        // Collects voice ids so duplicates can be detected: if two voices share voiceId "a",
        // ids.add returns false for the second one and the model is rejected.
        val ids = hashSetOf<String>()
        model.voices.forEach { voice ->
            if (!(voice.voiceId.isNotBlank() && ids.add(voice.voiceId) &&
                voice.version.isNotBlank() && voice.name.isNotBlank() &&
                voice.gender.isNotBlank() && voice.lang in model.supportedLanguages &&
                voice.demoFile.isNotBlank() && voice.referenceAudio.isNotBlank() &&
                voice.referenceText.isNotBlank())
            ) throw OfflineCatalogFormatException("Invalid or duplicated voice fields")
        }
    }

    /**
     * Returns null when the key is absent or JSON parsing yields null; a negative timestamp, an
     * invalid model or any parse or read exception is logged and also yields null. A snapshot with
     * a null model is accepted.
     */
    suspend fun readCachedCatalog(): OfflineCatalogSnapshot? = try {
        appContext.offlineTtsPreference().data.first()[catalogKey]
            ?.let { raw ->
                snapshotAdapter.fromJson(raw)?.let { snapshot ->
                    require(snapshot.fetchedAtMillis >= 0L) { "Invalid offline catalog timestamp" }
                    snapshot.model?.let(::validateModel)
                    // Callers receive the snapshot as returned by refreshCatalog, not the raw
                    // decoded one.
                    OfflineVoiceManager.refreshCatalog(appContext, snapshot)
                }
            }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ReaderLogger.warn(TAG, "Offline catalog cache read failed: ${e.javaClass.simpleName}", e)
        null
    }

    private companion object {
        const val TAG = "OfflineTtsRepository"
    }
}
