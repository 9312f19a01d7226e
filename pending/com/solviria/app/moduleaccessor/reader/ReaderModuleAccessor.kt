package com.solviria.app.moduleaccessor.reader

import android.app.Application
import android.content.Context
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.book.Book
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.book.handler.progress.prepareRaldeVanLocatorForToc
import app.raldevan.RaldeVanChapter
import app.raldevan.RaldeVanChapterContent
import app.raldevan.RaldeVanTaskParseRules
import com.solviria.app.raldevan.engine.RaldeVanOnlineBookSource
import com.solviria.app.raldevan.storage.RaldeVanChapterCache
import com.solviria.app.raldevan.storage.RaldeVanLocalStore
import com.solviria.app.raldevan.storage.hasReadingProgress
import app.pelvebex.UrlResolver
import app.log.ReaderLogger
import com.solviria.app.reader.OpenConfig
import com.solviria.app.reader.Reader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Protocol
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * 阅读器模块访问器实现
 */
class ReaderModuleAccessor(
    private val application: Application,
    private val raldeVanLocalStore: RaldeVanLocalStore,
) : KoinComponent {
    private companion object {
        const val LOG_TAG = "ReaderModuleAccessor"
    }

    // 使用Koin注入Repository
    private val bookRepository: IBookRepository by inject()
    private val appContext: Context by lazy { application.applicationContext }
    /**
     * Only HTTP/1.1 is negotiated. A connect takes up to 15 s and each read up to 30 s.
     */
    private var htmlChapterNetworkEngine = HtmlChapterNetworkEngine(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .protocols(listOf(Protocol.HTTP_1_1))
            .build()
    )
    private var currentTimeMillisProvider: () -> Long = { System.currentTimeMillis() }

    /**
     * Replaces the engine and clock built by the primary constructor, which is why both fields are
     * var.
     */
    @Suppress("unused")
    constructor(
        application: Application,
        raldeVanLocalStore: RaldeVanLocalStore,
        htmlChapterEngine: HtmlChapterNetworkEngine,
        currentTimeMillisProvider: () -> Long,
    ) : this(application, raldeVanLocalStore) {
        this.htmlChapterNetworkEngine = htmlChapterEngine
        this.currentTimeMillisProvider = currentTimeMillisProvider
    }

    fun openReader(
        bookId: String,
        initialLocation: Location? = null,
        bookSourceId: String? = null,
        bookSourceName: String = "",
        originalUrl: String? = null,
    ) {
        openReaderInternal(
            ReaderLauncher.ReaderLaunchParam(
                bookId = bookId,
                initialLocation = initialLocation,
                bookSourceId = bookSourceId,
                bookSourceName = bookSourceName,
                originalUrl = originalUrl,
            )
        )
    }

    internal fun openReaderInternal(param: ReaderLauncher.ReaderLaunchParam) {
        val traceId = ReaderLauncher.newTraceId()
        ReaderLogger.info(
            LOG_TAG,
            "openReader route: traceId=$traceId, bookId=${param.bookId}, hintSource=${param.bookSourceId}(${param.bookSourceName}), hintOrigin=${param.originalUrl}, hint=${param.initialLocation}"
        )
        currentScope().launch {
            val book = withContext(Dispatchers.IO) { findBookById(param.bookId) }
            if (book == null) {
                ReaderLogger.error("ReaderModuleAccessor", "openReader failed: 没有找到书籍，无法打开")
                return@launch
            }
            val preparedRaldeVan = withContext(Dispatchers.IO) {
                prepareRaldeVanForReader(book, param)
            }
            if (preparedRaldeVan == null) {
                ReaderLogger.error("ReaderModuleAccessor", "openReader failed: HTML章节不可用，阻断语音本地file路由")
                return@launch
            }
            val resolvedUri = preparedRaldeVan.chapterFile.absolutePath
            // The source id from preparation takes precedence over the caller's hint.
            val effectiveSource = preparedRaldeVan.bookSourceId ?: param.bookSourceId
            ReaderLogger.info(
                LOG_TAG,
                "openReader effective source: traceId=$traceId, bookId=${param.bookId}, hintSource=${param.bookSourceId}(${param.bookSourceName}), entitySource=${book.source}, effectiveSource=$effectiveSource, resolvedUri=$resolvedUri"
            )
            ReaderLauncher.launch(
                application = application,
                content = resolvedUri,
                book = book,
                param = param.copy(bookSourceId = effectiveSource),
                currentScope = currentScope(),
                traceId = traceId
            )
        }
    }

    internal suspend fun prepareHtmlReaderContent(bookId: String): String? {
        // single() throws if the flow emits no value or more than one, or never completes; first()
        // takes the first emission.
        val book = withContext(Dispatchers.IO) { bookRepository.getBookById(bookId).single() }
        if (book == null) return null
        // 直接返回章节文件绝对路径。
        return withContext(Dispatchers.IO) {
            prepareRaldeVanForReader(book, param = null)?.chapterFile?.absolutePath
        }
    }

    private fun listenTTS(bookId: String) {
        ReaderLauncher.listenTTS(application, bookId)
    }

    /**
     * Any other Application type throws, so both launches require one of these two types.
     */
    private fun currentScope(): CoroutineScope {
        return when (application) {
            is SugaApplication -> application.applicationScope
            is MainApplication -> application.getApplicationScope()
            else -> throw IllegalArgumentException("Application must be SugaApplication")
        }
    }

    /**
     * 根据bookId查询书籍
     */
    private suspend fun findBookById(bookId: String): Book? {
        return bookRepository.getBookById(bookId).first()
    }

    private suspend fun prepareRaldeVanForReader(
        book: Book,
        param: ReaderLauncher.ReaderLaunchParam?,
    ): PreparedRaldeVan? {
        return preparePersistedRaldeVan(book)
    }

    private fun openPersistedRaldeVan(
        book: Book,
        param: ReaderLauncher.ReaderLaunchParam,
        traceId: String,
    ) {
        currentScope().launch {
            val prepared = withContext(Dispatchers.IO) { preparePersistedRaldeVan(book) }
            if (prepared == null) {
                ReaderLogger.info(
                    "ReaderModuleAccessor",
                    "openReader route: traceId=$traceId, bookId=${book.bookId}, raldeVanState=false"
                )
                return@launch
            }
            val config: OpenConfig = buildOpenConfig(
                param,
                prepared.bookSourceId,
                prepared.chapterFile.absolutePath,
                book.ttsProgress
            ).copy(
                isRaldeVan = true,
                initialProgressJson = prepared.initialProgressJson,
                hasPreparedChapter = prepared.hasContent,
            )
            launchReader(prepared.chapterFile.absolutePath, book, config, traceId)
        }
    }

    /**
     * 从本地持久化的 HTML 书籍状态恢复章节目录、当前章节与阅读源
     */
    private suspend fun preparePersistedRaldeVan(book: Book): PreparedRaldeVan? {
        // Without persisted HTML state there is nothing to restore, so a null return here makes
        // openReader stop before launching.
        val state = raldeVanLocalStore.getState(book.bookId) ?: return null
        // A blank or absent suggestJson yields no parse rules.
        val parseRules = state.suggestJson
            ?.takeUnless { it.isBlank() }
            ?.let { MoshiProvider.fromJson<RaldeVanTaskParseRules>(it) }
        // TOC entries whose URL fails normalization are dropped, so chapter indexes may not match
        // the stored TOC positions.
        val chapters = raldeVanLocalStore.getTocEntries(book.bookId).mapNotNull { entry ->
            UrlResolver.normalize(entry.chapterUrl)?.let { url -> RaldeVanChapter(entry.chapterTitle, url) }
        }
        val existingSourceId = Reader.findRaldeVanSourceId(book.bookId)
        val existingSource = Reader.getRaldeVanSource(existingSourceId)
        val progressLocator = book.progress?.let { progress ->
            prepareRaldeVanLocatorForToc(progress, chapters.map { it.url })
        }
        // 已有阅读源时优先使用 TTS 进度定位
        val ttsLocator = if (existingSource != null) {
            book.ttsProgress?.let { ttsProgress ->
                prepareRaldeVanLocatorForToc(ttsProgress, chapters.map { it.url })
            }
        } else {
            null
        }
        val locator = ttsLocator ?: progressLocator
        // Chapter fallback order: locator chapter, stored current chapter, stored first chapter,
        // then the first TOC entry. If none yields a URL, preparation returns null.
        val chapterUrl = locator?.chapterUrl
            ?: state.currentChapterUrl?.let { UrlResolver.normalize(it) }
            ?: state.firstChapterUrl?.let { UrlResolver.normalize(it) }
            ?: chapters.firstOrNull()?.url
            ?: return null
        // The stored current title wins even when chapterUrl came from a locator, so it can name a
        // different chapter than chapterUrl.
        val chapterTitle = state.currentChapterTitle?.takeUnless { it.isBlank() }
            ?: chapters.firstOrNull { it.url == chapterUrl }?.title
            ?: book.title
        // Caches that fail to parse or are not valid are skipped. If two caches share a chapter
        // URL, toMap keeps the last one.
        val cachedContents = raldeVanLocalStore.getChapterCaches(book.bookId).mapNotNull { cache ->
            runCatching { MoshiProvider.fromJson<RaldeVanChapterContent>(cache.payloadJson) }
                .getOrNull()
                ?.takeIf { it.isValid }
                ?.let { cache.chapterUrl to it }
        }.toMap()
        // The clock goes through currentTimeMillisProvider so the secondary constructor can supply
        // a fixed time.
        val cachedChapter = raldeVanLocalStore.getChapterCache(
            book.bookId,
            chapterUrl,
            currentTimeMillisProvider()
        )
        val storedContent = cachedChapter?.payloadJson?.let {
            MoshiProvider.fromJson<RaldeVanChapterContent>(it)
        }
        val chapterContent = resolveInitialChapterContent(
            existingSource,
            locator?.chapterIndex,
            chapterUrl,
            chapterTitle,
            storedContent?.takeIf { it.isValid }
        )
        // When no content could be resolved, an empty-body chapter is written so the reader still
        // gets a file path.
        val chapterFile = RaldeVanChapterCache.writeChapterFile(
            appContext,
            state.bookSourceId,
            chapterContent ?: RaldeVanChapterContent(chapterTitle, chapterUrl, "")
        )
        // An empty TOC is replaced by a single entry for the resolved chapter, so the source never
        // gets an empty chapter list.
        val readerChapters = chapters.ifEmpty { listOf(RaldeVanChapter(chapterTitle, chapterUrl)) }
        // A new source is built and registered only when none exists. An existing registration is
        // reused as is.
        val sourceId = existingSourceId ?: Reader.registerRaldeVanSource(
            RaldeVanOnlineBookSource(
                appContext,
                state.bookSourceId,
                book.bookId,
                book.title,
                book.author,
                book.cover,
                state.siteCode ?: "",
                state.library?.takeUnless { it.isBlank() } ?: "zh",
                state.language?.takeUnless { it.isBlank() },
                state.tocUrl ?: "",
                chapterUrl,
                parseRules,
                bookRepository,
                readerChapters,
                chapterContent,
                cachedContents,
                !hasReadingProgress(book.progress) && !hasReadingProgress(book.ttsProgress)
            )
        )
        // An existing registered source counts as having content even if no chapter content was
        // resolved.
        val hasContent = chapterContent != null || existingSourceId != null
        // Falls back to the raw stored progress when no locator could be built for the TOC.
        val initialProgressJson = locator?.locatorJson ?: book.progress
        return PreparedRaldeVan(chapterFile, sourceId, hasContent, initialProgressJson)
    }

    data class PreparedRaldeVan(
        val chapterFile: File,
        val bookSourceId: String?,
        val hasContent: Boolean,
        val initialProgressJson: String?,
    )
}
