package com.solviria.app.reader.page

import android.net.Uri
import com.solviria.app.core.model.Result
import com.solviria.app.reader.PublicationOpenException
import com.solviria.app.reader.backgroundmusic.BackgroundMusicController
import com.solviria.app.reader.backgroundmusic.BackgroundMusicStore
import com.solviria.app.reader.data.datasource.remote.api.ApiDataSource
import com.solviria.app.reader.data.datasource.remote.convert.EpubConvertDataSource
import com.solviria.app.reader.data.datasource.remote.voice.VoiceApiDataSource
import com.solviria.app.reader.data.model.ReaderFont
import com.solviria.app.reader.data.model.network.request.VoicePreferenceRequest
import com.solviria.app.reader.data.model.network.request.VoicePreferenceType
import com.solviria.app.reader.domain.PublicationRetriever
import com.solviria.app.reader.domain.ReaderDomainError
import com.solviria.app.reader.tts.MediaServiceFacade
import com.solviria.app.reader.ReaderEnvironment
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.Try
import org.readium.r2.shared.util.w_2
import app.network.api.ErrorCollectionRequest
import session.PublicationHolder

object ReaderRepository {

    private var activeReader: PublicationHolder? = null
    private var currentUri: Uri? = null
    private var currentBookId: String? = null
    /**
     * MainScope runs on the main dispatcher with a supervisor job, so one failed child does not
     * cancel the others.
     */
    private val scope = MainScope()
    /**
     * One extra buffer slot lets a single event be held for a slow collector without suspending
     * the emitter.
     */
    private val _events = MutableSharedFlow<EncodingFallbackEvent>(extraBufferCapacity = 1)
    val events = _events.asSharedFlow()

    private val appBridge = ReaderEnvironment(app)
    private val fontLoader = lazy { createSettingsCache() }

    private val _fonts = MutableStateFlow<List<ReaderFont>>(emptyList())
    val fonts = _fonts.asStateFlow()

    private val mediaService = MediaServiceFacade(app)

    suspend fun removeFavoriteVoice(
        voiceType: VoicePreferenceType,
        voiceId: String
    ): Result<Any> {
        // Both a missing data source and a null result from the call map to the same error, so
        // callers never receive null.
        val dataSource = createVoiceApiDataSource()
            ?: return Result.Error(Exception("voice api data source is null"))
        return dataSource.removeFavoriteVoice(
            voiceType = voiceType,
            voiceId = voiceId
        )
            ?: Result.Error(Exception("voice api data source is null"))
    }

    suspend fun reportRecentVoice(
        request: VoicePreferenceRequest
    ): Result<Any> {
        val dataSource = createVoiceApiDataSource()
            ?: return Result.Error(Exception("voice api data source is null"))
        return dataSource.reportRecentVoice(request)
            ?: Result.Error(Exception("voice api data source is null"))
    }

    /**
     * 检查并清理阅读器初始化数据
     * 如果当前缓存的目标 filePath 与输入 filePath 一致，则清理相关字段数据及媒体服务
     *
     * @param filePath 要匹配的 filePath
     */
    fun checkAndClearReaderInitData(filePath: String) {
        ReaderLogger.debug("ReaderRepository", "checkAndClearReaderInitData: start, filePath=$filePath")
        // The cached key is currentBookId, the same value cachedBookFilePath exposes, so matching
        // is a plain string equality against filePath.
        val cachedBookFilePath = currentBookId

        // A null cache or a different path leaves every field and the media service untouched, so
        // calling this for another book is harmless.
        if (cachedBookFilePath != null) {
            ReaderLogger.debug("ReaderRepository", "checkAndClearReaderInitData: cachedBookFilePath=$cachedBookFilePath, filePath=$filePath")
            if (cachedBookFilePath == filePath) {
                ReaderLogger.info("ReaderRepository", "checkAndClearReaderInitData: matched filePath, clearing cached data.")
                // 清理媒体服务
                mediaService.stop()
                currentUri = null
                currentBookId = null
                activeReader = null
            } else {
                ReaderLogger.debug("ReaderRepository", "checkAndClearReaderInitData: filePath not match, skip clearing.")
            }
        } else {
            ReaderLogger.debug("ReaderRepository", "checkAndClearReaderInitData: cachedBookFilePath is null, nothing to clear.")
        }
        ReaderLogger.debug("ReaderRepository", "checkAndClearReaderInitData: end")
    }

    /**
     * Same pattern as the voice calls: a missing data source or a null result becomes
     * Result.Error.
     */
    suspend fun convertToEpub(bookId: String): Result<Any> {
        val dataSource = createEpubConvertDataSource()
            ?: return Result.Error(Exception("convert data source is null"))
        return dataSource.convertToEpub(bookId)
            ?: Result.Error(Exception("convert data source is null"))
    }

    private lateinit var publicationRetriever: PublicationRetriever

    suspend fun resolvePublication(
        uri: Uri
    ): Try<Publication, org.readium.r2.shared.util.Error> {
        // The retriever is lateinit, so it must be assigned before the first call here, or this
        // access throws UninitializedPropertyAccessException.
        val retrieverResult = publicationRetriever.retrieve(uri)

        // A retriever failure is wrapped as ReadiumSourceError so callers can tell source errors
        // apart from asset and open errors.
        val opening = when (val result = retrieverResult) {
            is Try.Failure -> {
                return Try.failure(PublicationOpenException.ReadiumSourceError(result.value))
            }
            is Try.Success -> result.value
        }

        // When the retriever result carries no asset, one is fetched from its location and format;
        // a fetch failure returns early as a DomainOpenError.
        val openAsset = opening.asset
            ?: run {
                val assetResult = appBridge.assetRetriever.retrieve(
                    w_2.l(opening.location),
                    opening.format
                )

                when (assetResult) {
                    is Try.Failure -> {
                        return Try.failure(
                            PublicationOpenException.DomainOpenError(
                                ReaderDomainError.from(assetResult.value)
                            )
                        )
                    }
                    is Try.Success -> assetResult.value
                }
            }

        // 使用Readium API解析
        val publicationResult = appBridge.publicationOpener.open(
            asset = openAsset,
            allowUserInteraction = true,
        )

        // On open failure only an asset that came with the retriever result is closed here; the
        // failure itself is still returned to the caller unchanged.
        if (publicationResult is Try.Failure) {
            // 资源清理：如果发布对象创建失败，关闭资源
            opening.asset?.close()
        }
        return publicationResult
    }

    /**
     * onProgress is handed straight to the data source; nothing here calls it when the data source
     * is missing.
     */
    suspend fun downloadEpub(
        bookId: String,
        uri: Uri,
        downloadUrl: String,
        onProgress: (Int) -> Unit
    ): Result<Uri> {
        val dataSource = createEpubConvertDataSource()
            ?: return Result.Error(Exception("convert data source is null"))
        return dataSource.downloadEpub(bookId, uri, downloadUrl, onProgress)
            ?: Result.Error(Exception("convert data source is null"))
    }

    suspend fun submitReaderErrorCollection(request: ErrorCollectionRequest): Result<Any> {
        val dataSource = createApiDataSource()
            ?: return Result.Error(Exception("api data source is null"))
        return dataSource.submitErrorCollection(request)
            ?: Result.Error(Exception("api data source is null"))
    }

    /**
     * Store and controller are built on first access through their getters and then reused for the
     * lifetime of this object.
     */
    private val lazyBackgroundMusicStore = lazy { createBackgroundMusicStore() }
    private val lazyMusicController = lazy { createBackgroundMusicController() }

    val backgroundMusicController: BackgroundMusicController
        get() = lazyMusicController.value

    val backgroundMusicStore: BackgroundMusicStore
        get() = lazyBackgroundMusicStore.value

    /**
     * Returns the value matched by checkAndClearReaderInitData; it becomes null once that call
     * clears a matching path.
     */
    val cachedBookFilePath: String?
        get() = currentBookId

    val cachedBookUri: Uri?
        get() = currentUri

    private data class FavoriteOperation(
        val version: Long,
        val mutex: Mutex
    )

}
