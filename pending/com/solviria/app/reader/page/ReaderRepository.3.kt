package com.solviria.app.reader.page

import android.net.Uri
import com.solviria.app.core.model.Result
import com.solviria.app.reader.AppViewModel
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.datasource.remote.api.ApiDataSource
import com.solviria.app.reader.data.datasource.remote.voice.VoiceApiDataSource
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.local.PendingFavoriteVoiceOperation
import com.solviria.app.reader.data.model.network.request.VoicePreferenceItem
import com.solviria.app.reader.data.model.network.request.VoicePreferenceRequest
import com.solviria.app.reader.data.model.network.response.VoiceTagsDTO
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.MediaServiceFacade
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.o0_2
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.log.ReaderLogger
import publication.PublicationHolder

object ReaderRepository {

    private data class FavoriteOperation(
        val version: Long,
        val mutex: Mutex,
    )

    private var activeReader: PublicationHolder? = null
    private var currentUri: Uri? = null
    private var currentBookId: String? = null
    /**
     * o0_2.b() supplies the scope this object keeps for its work.
     */
    private val scope = o0_2.b()
    /**
     * extraBufferCapacity of 1 lets a single event be buffered without suspending the emitter
     * while no collector is ready.
     */
    private val events = MutableSharedFlow<EncodingFallbackEvent>(extraBufferCapacity = 1)
    private val appBridge = AppViewModel(app)
    private val favoriteVoiceMutex = Mutex()
    private val favoriteVoiceOperationVersions = mutableMapOf<String, Long>()
    private val favoriteVoiceLock = Any()
    /**
     * Starts from the tag cache stored in ReaderPreference, so voiceTags has a value before any
     * network load.
     */
    private val voiceTagsCache = MutableStateFlow(ReaderPreference.getVoiceTagsCache())
    private val fontLoader = lazy { createSettingsCache() }
    private val fontsState = MutableStateFlow(getTtsSettingsSource().getFonts()).asStateFlow()
    private val mutableFonts = MutableStateFlow(emptyList<ReaderFont>())
    private val fonts = mutableFonts.asStateFlow()
    private val mediaService = MediaServiceFacade(app)
    private val lazyMusicController = lazy { createBackgroundMusicController() }
    val voiceTags: StateFlow<VoiceTagsDTO> = voiceTagsCache

    /** 仅当该音色的操作版本仍是最新时，才回滚收藏状态。
     */
    private suspend fun applyFavoriteOperation(
        voiceId: String,
        operationVersion: Long,
        attemptedFavorite: Boolean,
        previousAddedAt: Long,
    ) {
        // The rollback applies only if no newer operation for this voice has replaced this version
        // in the map; a stale failure must not undo a later toggle.
        val shouldPersist = synchronized(favoriteVoiceLock) {
            favoriteVoiceOperationVersions[voiceId] == operationVersion
        }
        if (shouldPersist) {
            // Restores the state before the attempt: the opposite of attemptedFavorite, with the
            // earlier addedAt timestamp.
            ReaderPreference.updateFavoriteVoice(voiceId, !attemptedFavorite, previousAddedAt)
        }
    }

    private fun createApiDataSource(): ApiDataSource? {
        return Reader.analytics.getApiClient()?.let { ApiDataSource(it) }
    }

    /** 会员登录时，逐批上报待同步的最近音色及收藏增删，成功后再更新本地记录。
     */
    private suspend fun syncPendingGuestVoicePreferences(dataSource: VoiceApiDataSource) {
        // Holding favoriteVoiceMutex for the whole sync keeps other holders of this mutex from
        // running while batches are uploaded and marked.
        favoriteVoiceMutex.withLock {
            val readerDependencies = Reader.analytics.getReaderDependencies()
            val reportIntervalUseCase = readerDependencies?.getReadingIntervalRepository()
            // Only a member login syncs; a missing dependency or repository counts as not logged
            // in and returns without touching the pending data.
            if (reportIntervalUseCase?.isMemberLogin != true) return

            // Each batch is uploaded on its own, and a failed batch is only logged, so one failure
            // does not stop the rest.
            ReaderPreference.fetchPendingRecentVoiceBatches().forEach { batch ->
                val request = VoicePreferenceRequest(
                    voiceList = batch.items.map {
                        VoicePreferenceItem(
                            voiceId = it.voiceId,
                            voiceType = it.voiceType,
                            timestamp = it.addedAt,
                        )
                    },
                )
                when (val result = dataSource.reportRecentVoice(request)) {
                    is Result.Success -> ReaderPreference.uploadRecentVoices(
                        guestUserId = batch.ownerKey,
                        items = batch.items,
                    )

                    else -> ReaderLogger.warn(
                        tag = "ReaderRepository",
                        message = "sync pending recent voices failed: $result",
                    )
                }
            }

            // Within a batch, additions go out as one request and removals go out one voice at a
            // time, so each removal is marked on its own success.
            ReaderPreference.fetchPendingFavoriteBatches().forEach { batch ->
                val addRequests = batch.items
                    .filter { it.isFavorite }
                    .takeIf(List<PendingFavoriteVoiceOperation>::isNotEmpty)
                    ?.map {
                        VoicePreferenceItem(
                            voiceId = it.voiceId,
                            voiceType = it.voiceType,
                            timestamp = it.updatedAt,
                        )
                    }
                // takeIf turns an empty list of additions into null, so no add request is sent for
                // a batch that holds only removals.
                if (!addRequests.isNullOrEmpty()) {
                    when (val result = dataSource.addFavoriteVoice(VoicePreferenceRequest(addRequests))) {
                        is Result.Success -> ReaderPreference.markFavoriteVoices(
                            guestUserId = batch.ownerKey,
                            items = batch.items.filter(PendingFavoriteVoiceOperation::isFavorite),
                        )

                        else -> ReaderLogger.warn(
                            tag = "ReaderRepository",
                            message = "sync pending favorite additions failed: $result",
                        )
                    }
                }

                // A removal that fails is logged, and the remaining removals in the batch are
                // still attempted.
                batch.items.filterNot(PendingFavoriteVoiceOperation::isFavorite).forEach { item ->
                    when (
                        val result = dataSource.removeFavoriteVoice(
                            voiceType = item.voiceType,
                            voiceId = item.voiceId,
                        )
                    ) {
                        is Result.Success -> ReaderPreference.markFavoriteVoices(
                            guestUserId = batch.ownerKey,
                            items = listOf(item),
                        )

                        else -> ReaderLogger.warn(
                            tag = "ReaderRepository",
                            message = "sync pending favorite removal failed: voiceType=${item.voiceType}, voiceId=${item.voiceId}, result=$result",
                        )
                    }
                }
            }

            // Runs after every batch has been attempted, including batches whose upload failed and
            // was only logged.
            ReaderPreference.clearPendingVoiceOperations()
        }
    }

}
