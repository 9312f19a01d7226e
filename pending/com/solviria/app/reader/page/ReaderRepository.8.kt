package com.solviria.app.reader.page

import android.net.Uri
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.core.model.Result
import app.log.ReaderLogger
import app.network.api.ErrorItem
import app.network.api.SeatStatusResponse
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.PublicationOpenException
import com.solviria.app.reader.Reader
import com.solviria.app.reader.ReadingBookInfo
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.network.request.VoicePreferenceRequest
import com.solviria.app.reader.data.model.network.response.RagStatusResponse
import com.solviria.app.reader.data.model.network.response.RemoteVoice
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.utils.CoroutineQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import org.readium.r2.shared.util.Try
import publication.PublicationHolder

/**
 * Process-wide singleton: the current uri, book id and open reader are shared by every caller.
 */
object ReaderRepository {

    var currentUri: Uri? = null
    private var activeReader: PublicationHolder? = null
    var currentBookId: String? = null
    private val scope: CoroutineScope = MainScope()
    /**
     * extraBufferCapacity of 1 lets one event be emitted without suspending when no collector is
     * ready.
     */
    private val events = MutableSharedFlow<EncodingFallbackEvent>(extraBufferCapacity = 1)
    private val app = BaseApp.getInstance()
    /**
     * Built lazily on first use, not when the object is first touched.
     */
    private val fontLoader by lazy { createSettinsgCache() }

    private val mutableFonts = MutableStateFlow<List<ReaderFont>>(emptyList())
    val fonts: StateFlow<List<ReaderFont>> = mutableFonts.asStateFlow()

    private val queue = CoroutineQueue()

    private data class FavoriteOperation(val version: Long, val mutex: Mutex)

    fun getPublication(): PublicationHolder? = activeReader

    fun getReadingBookInfoFlow(): StateFlow<ReadingBookInfo>? =
        Reader.getCurrentSession()?.getBookRepository()?.getReadingBookInfo()

    suspend fun getRemoteVoiceFromServerNew(): Result<List<RemoteVoice>> = coroutineScope {
        remoteVoiceFromServerBlock()
    }

    /**
     * A missing data source and a null response both produce the same error result.
     */
    suspend fun getSeatStatus(): Result<SeatStatusResponse> {
        val dataSource = createEpubConvertDataSource() ?: return Result.Error(Exception("getSlotStatus data source is null"))
        val seatStatusResult = dataSource.getSeatStatus() ?: return Result.Error(Exception("getSlotStatus data source is null"))
        return seatStatusResult
    }

    /**
     * Reports false when no data source can be created.
     */
    fun canConvert(uri : android.net.Uri):Boolean{
        val defaultDataSource = createEpubConvertDataSource()
        return defaultDataSource?.checkEpubFileExists(app, uri) ?: false
    }

    fun isPublicationMissing(): Boolean {
        return activeReader == null
    }



    /**
     * Remote font configs come first, then local fonts. Any failure while reading the cache leaves
     * the list empty, never partly filled.
     */
    suspend fun loadCachedFontList() {
        try {
            val cachedFontConfigs = ReaderPreference.getCachedFontConfigs()
            val localFonts = ReaderPreference.getCachedFonts()
            val readerFonts = cachedFontConfigs.map { fontConfig ->
                ReaderFont.fromFontConfigItem(fontConfig)
            } + localFonts

            mutableFonts.value = readerFonts
            ReaderLogger.debug("ReaderRepository", "Cached font list loaded with ${readerFonts.size} fonts")
        } catch (e: Exception) {
            ReaderLogger.error("ReaderRepository", "Failed to load cached font list", e)
            mutableFonts.value = emptyList()
        }
    }

    suspend fun open(
        uri: Uri?,
        openConfig: OpenConfig,
        pdfPassword: String?
    ): Try<PublicationHolder, PublicationOpenException> {

        // Runs through the shared queue so opens happen one at a time in submission order; two
        // opens started together cannot race on the reader state, and the caller suspends until
        // its own open finishes.
        return queue.enqueueAndAwait {
            openTask(openConfig, uri, pdfPassword)
        }

    }

    /**
     * Either missing step returns the same error, so callers cannot tell which one failed.
     */
    suspend fun getRagBuildStatus(md5: String): Result<RagStatusResponse> {
        val dataSource = createRagBuildDataSource() ?: return Result.Error(Exception("ragBuildDataSource is null"))
        val ragBuildStatus = dataSource.getBuildStatus(md5) ?: return Result.Error(Exception("ragBuildDataSource is null"))
        return ragBuildStatus
    }

    /**
     * Successful server results are saved to preferences before being returned; a missing data
     * source or any non-success result falls back to the default error types.
     */
    suspend fun getReaderErrorTypes(): List<ErrorItem> {
        val dataSource = createApiDataSource()
        val errorTypeResult = dataSource?.getErrorTypes()
        if (errorTypeResult is Result.Success) {
            val errorTypes = errorTypeResult.data
            ReaderPreference.saveErrorTypes(errorTypes)
            return errorTypes
        } else {
            return ReaderPreference.getDefaultErrorTypes()
        }
    }

    /**
     * A null data source and a null response give the same error message.
     */
    suspend fun addFavoriteVoice(request: VoicePreferenceRequest) : Result<Any> {
        val voiceDataSource = createVoiceApiDataSource() ?:  return Result.Error(Exception("voice api data source is null"))
        val seatStatusResult = voiceDataSource.addFavoriteVoice(request) ?: return Result.Error(Exception("voice api data source is null"))
        return seatStatusResult
    }

}
