package com.solviria.app.reader.page

import android.net.Uri
import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.local.PendingFavoriteVoiceOperation
import com.solviria.app.reader.data.model.network.request.VoicePreferenceItem
import com.solviria.app.reader.data.model.network.request.VoicePreferenceRequest
import com.solviria.app.reader.data.model.network.request.VoicePreferenceType
import com.solviria.app.reader.data.model.network.response.FontConfigItem
import com.solviria.app.reader.data.network.api.ConversionStatus
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.MediaServiceFacade
import java.util.concurrent.CancellationException
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.log.ReaderLogger
import publication.PublicationHolder

object ReaderRepository {
    private var activeReader: PublicationHolder? = null

    private var currentBookId: String? = null

    private var currentUri: Uri? = null

    private val scope = MainScope()
    /**
     * One extra buffer slot lets tryEmit succeed without a collector for a single pending event.
     */
    private val _events = MutableSharedFlow<EncodingFallbackEvent>(extraBufferCapacity = 1)

    val events: SharedFlow<EncodingFallbackEvent> = _events.asSharedFlow()

    val fonts: StateFlow<List<ReaderFont>> = MutableStateFlow(getTtsSettingsSource().loadFonts()).asStateFlow()

    private val _loadedFonts = MutableStateFlow<List<ReaderFont>>(emptyList())

    val loadedFonts: StateFlow<List<ReaderFont>> = _loadedFonts.asStateFlow()

    val mediaService: MediaServiceFacade = MediaServiceFacade(app)

    private val backgroundMusicController by lazy { createBackgroundMusicController() }

    // Version and lock that serialize favorite updates for one voice.
    private data class FavoriteOperation(
        val version: Long,
        val mutex: Mutex
    )

    suspend fun updateVoiceFavorite(
        voiceItem: com.solviria.app.reader.data.model.ui.VoiceItem.BaseVoiceItem,
        isFavorite: Boolean
    ): Result<Any> {
        if (voiceItem is com.solviria.app.reader.data.model.ui.VoiceItem.OfflineVoiceItem) {
            // Offline voices are stored per owner; with no owner the write is refused instead of
            // being stored unattributed.
            if (ReaderPreference.currentOwnerId() == null) {
                return Result.Error(IllegalStateException("voice preference owner is unavailable"))
            }
            return try {
                ReaderPreference.saveFavoriteVoice(
                    voiceItem.voiceId,
                    isFavorite,
                    Reader.timeProvider()
                )
                Result.Success(Unit)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                ReaderLogger.w("ReaderRepository", "Offline favorite write failed: ${e::class.java.simpleName}", e)
                Result.Error(e)
            }
        }

        val localVoiceId = voiceItem.voiceId
        if (localVoiceId.isBlank()) {
            return Result.Error(IllegalArgumentException("local favorite voice id is blank"))
        }
        val voiceType = when (voiceItem) {
            is com.solviria.app.reader.data.model.ui.VoiceItem.RemoteVoiceItem -> VoicePreferenceType.PUBLIC
            is com.solviria.app.reader.data.model.ui.VoiceItem.CloneVoiceItem -> VoicePreferenceType.CLONE
            else -> return Result.Error(IllegalArgumentException("unsupported favorite voice type"))
        }

        /**
         * The local voice id keys the stored favorite, while this business id is what the server
         * and the pending queue use; both must be non-blank.
         */
        val id = voiceItem.businessVoiceId
        if (id.isBlank()) {
            return Result.Error(IllegalArgumentException("favorite voice id is blank"))
        }

        val localUpdatedAt = Reader.timeProvider()
        val memberReady = Reader.readerDependencies?.readingIntervalRepository?.isMemberLogin() == true
        /**
         * Without a member login the change is kept locally and queued with the server-side id and
         * type, and success is reported even though nothing reached the server.
         */
        if (!memberReady) {
            ReaderPreference.saveFavoriteVoice(localVoiceId, isFavorite, localUpdatedAt)
            ReaderPreference.enqueuePendingFavorite(
                PendingFavoriteVoiceOperation(
                    voiceId = id,
                    voiceType = voiceType,
                    isFavorite = isFavorite,
                    updatedAt = localUpdatedAt
                )
            )
            return Result.Success(Unit)
        }

        /**
         * The operation is obtained before reading the previous added-at time so the rollback data
         * matches the version it belongs to.
         */
        val operation = nextFavoriteOperation(localVoiceId)
        val previousAddedAt = ReaderPreference.getFavoriteAddedAt(localVoiceId)
        ReaderPreference.saveFavoriteVoice(localVoiceId, isFavorite, localUpdatedAt)

        /**
         * The optimistic local write above happens outside the lock; only the network call is
         * serialized per voice, so two rapid toggles reach the server in order.
         */
        val result = operation.mutex.withLock {
            if (isFavorite) {
                saveVoicePreferences(
                    VoicePreferenceRequest(
                        listOf(
                            VoicePreferenceItem(
                                voiceId = id,
                                voiceType = voiceType,
                                addedAt = localUpdatedAt
                            )
                        )
                    )
                )
            } else {
                removeFavoriteVoice(voiceType, id)
            }
        }
        if (result is Result.Success) {
            // Only a successful server call clears the pending sync marker for this voice id and
            // type.
            ReaderPreference.markFavoriteSynced(id, voiceType)
        } else {
            // On failure the local state is rolled back using the version taken before the write,
            // so a newer toggle that already advanced the version is not overwritten, and the
            // earlier added-at time is restored.
            applyFavoriteOperation(localVoiceId, operation.version, isFavorite, previousAddedAt)
        }
        return result
    }

    fun convertUri(uri: Uri): Uri {
        // An unavailable converter yields Uri.EMPTY, so callers must check for it rather than for
        // null.
        return createEpubConvertDataSource()?.toEpubUri(uri) ?: Uri.EMPTY
    }

    suspend fun getEpubConversionStatus(bookId: String): Result<ConversionStatus> {
        return createEpubConvertDataSource()?.getConversionStatus(bookId)
            ?: Result.Error(Exception("convert data source is null"))
    }

    suspend fun getFontConfigsFromServer(): Result<List<FontConfigItem>> {
        val result = createApiDataSource()?.getFontList()
            ?: return Result.Error(Exception("api data source is null"))
        // Only a successful font list is cached; errors leave the previous cache in place.
        if (result is Result.Success) {
            ReaderPreference.cacheFontConfigs(result.data)
        }
        return result
    }

}
