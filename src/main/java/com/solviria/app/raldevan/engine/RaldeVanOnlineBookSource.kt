/*
 * Serves one online book to the reader: it holds the chapter list, caches fetched chapter content
 * in memory and gives it out synchronously by blocking on shared futures. The constructor seeds
 * the chapters and cache, then starts the first-chapter fetch and the table-of-contents load
 * through RaldeVanTaskCoordinator. The fetched contents are published only once the contents list
 * has arrived and the first chapter has settled, whether it succeeded or failed. Once a shelf book
 * id exists, from the constructor, isAvailable or ensureInBookshelf, fetched chapters, the
 * contents list and progress go to the repository. The closed flag is set first in close and
 * checked by the callbacks, which then cancels the coroutine scope, the coordinator session and
 * the waiting futures.
 */
package com.solviria.app.raldevan.engine

import android.content.Context
import com.solviria.app.core.model.Result as CoreResult
import com.solviria.app.data.repository.book.IBookRepository
import app.raldevan.RaldeVanChapter
import app.raldevan.RaldeVanChapterContent
import app.raldevan.RaldeVanShelfSnapshot
import app.raldevan.RaldeVanTaskParseRules
import com.solviria.app.raldevan.originalpage.RaldeVanOriginalPageActivity
import com.solviria.app.raldevan.storage.RaldeVanStateMerger
import app.image.source.NavigationLauncher
import com.solviria.app.reader.AddToShelfResult
import com.solviria.app.reader.OnlineBookChapter
import com.solviria.app.reader.OnlineBookMetadata
import com.solviria.app.reader.OnlineBookSource
import com.solviria.app.reader.OnlineChapterContent
import com.solviria.app.reader.utils.BookNovelJudge
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RaldeVanOnlineBookSource : OnlineBookSource {
    constructor(
        context: Context,
        bookSourceId: String,
        shelfBookId: String? = null,
        bookTitle: String,
        bookAuthor: String = "",
        bookCover: String = "",
        siteCode: String = "",
        library: String = "zh",
        bookLanguage: String? = null,
        tocUrl: String,
        firstChapterUrl: String,
        parseRules: RaldeVanTaskParseRules? = null,
        bookRepository: IBookRepository? = null,
        initialChapters: List<RaldeVanChapter> = emptyList(),
        initialContent: RaldeVanChapterContent? = null,
        initialCachedContents: Map<String, RaldeVanChapterContent> = emptyMap(),
        initialCatalogueReady: Boolean = initialChapters.isNotEmpty(),
    ) {
        // Property initializers such as contentCache and scope have already run here, so the body
        // below can use them.
        this.bookSourceId = bookSourceId
        this.bookTitle = bookTitle
        this.bookAuthor = bookAuthor
        this.bookCover = bookCover
        this.siteCode = siteCode
        this.library = library
        this.bookLanguage = bookLanguage
        this.catalogueUrl = tocUrl
        this.firstChapterUrl = firstChapterUrl
        this.parseRules = parseRules
        this.bookRepository = bookRepository
        this.bookInfo = OnlineBookMetadata(bookTitle, bookAuthor, bookCover, bookLanguage)
        this.bookId = shelfBookId
        // With no contents URL the catalogue counts as ready at once. For example, tocUrl "" gives
        // true even when no chapters were passed.
        this.catalogueReady = catalogueUrl.isBlank() || initialCatalogueReady
        // Loading starts true only when there is a contents URL to load and no initial chapters.
        // Otherwise nothing will clear it later, so it starts false.
        this.loadingState = MutableStateFlow(catalogueUrl.isBlank().not() && initialChapters.isEmpty())
        this.loadingStateView = loadingState.asStateFlow()
        this.appContext = context.applicationContext
        // Without initial chapters a single placeholder named after the book points at
        // firstChapterUrl, so index 0 is always readable before the contents list arrives.
        this.chapters = initialChapters.takeIf { it.isNotEmpty() }?.toList()
            ?: listOf(RaldeVanChapter(title = bookTitle, url = firstChapterUrl))
        // Previously cached contents are used only for a book already on the shelf, and entries
        // without text are skipped.
        if (shelfBookId != null) {
            initialCachedContents.forEach { (url, content) ->
                if (content.hasContent()) cacheContent(url, content)
            }
        }
        initialContent?.let { cacheContent(firstChapterUrl, it) }
        // A cached first chapter counts as loaded, so publishCatalogue is not held back waiting
        // for a fetch that will never start.
        firstChapterLoaded = contentCache.containsKey(firstChapterUrl)
        if (!contentCache.containsKey(firstChapterUrl)) requestChapter(firstChapterUrl)
        // Runs after firstChapterLoaded is set, because a quick contents-list callback checks that
        // flag in publishCatalogue.
        loadCatalogue()
    }

    /**
     * Opens a known chapter list with no contents URL, so no contents list is loaded and loading
     * starts false. An out-of-range index falls back to the content's own URL: index 5 on 3
     * chapters uses initialContent.currentUrl.
     */
    constructor(
        context: Context,
        bookId: String,
        chapters: List<RaldeVanChapter>,
        initialChapterIndex: Int,
        initialContent: RaldeVanChapterContent,
    ) : this(
        context = context,
        bookSourceId = bookId,
        bookTitle = initialContent.title,
        tocUrl = "",
        firstChapterUrl = chapters.getOrNull(initialChapterIndex)?.url ?: initialContent.currentUrl,
        initialChapters = chapters,
        initialContent = initialContent,
    )

    private val bookSourceId: String
    private val bookTitle: String
    private val bookAuthor: String
    private val bookCover: String
    private val siteCode: String
    private val library: String
    private val bookLanguage: String?
    private val catalogueUrl: String
    private val firstChapterUrl: String
    private val parseRules: RaldeVanTaskParseRules?
    private val bookRepository: IBookRepository?
    private val bookInfo: OnlineBookMetadata
    private val appContext: Context
    private val mutex = Mutex()
    private val loadingState: MutableStateFlow<Boolean>
    private val loadingStateView: StateFlow<Boolean>
    /**
     * A unique id per instance, passed to every coordinator call and cancelled as a whole in
     * close.
     */
    private val sessionId: String = "raldevan-reader-${UUID.randomUUID()}"
    private val closed = AtomicBoolean(false)
    /**
     * The novel judgement: null until some chapter is judged, and reset to null by close.
     */
    private val novelState = MutableStateFlow<Boolean?>(null)
    private val novelStateView: StateFlow<Boolean?> = novelState.asStateFlow()
    /**
     * SupervisorJob keeps one failed judgement from cancelling the others, and close cancels this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Makes each resolved chapter URL be judged at most once.
     */
    private val judgedChapterUrls = ConcurrentHashMap.newKeySet<String>()
    /**
     * Keyed by both the requested and the resolved URL, so one content object can appear under two
     * keys.
     */
    private val contentCache = ConcurrentHashMap<String, RaldeVanChapterContent>()
    /**
     * URLs already sent for an HTML refetch. Nothing removes them, so each URL is refetched at
     * most once per instance.
     */
    private val fetchingUrls = ConcurrentHashMap.newKeySet<String>()
    /**
     * One in-flight future per requested URL, shared by every caller that asks while the fetch
     * runs.
     */
    private val pendingFutures = ConcurrentHashMap<String, CompletableFuture<String>>()
    /**
     * Maps a requested chapter URL to the URL its content actually came from.
     */
    private val urlAliases = ConcurrentHashMap<String, String>()
    private val listeners = CopyOnWriteArraySet<(String, Boolean) -> Unit>()

    @Volatile
    private var chapters: List<RaldeVanChapter>
    /**
     * Holds a received contents list until the first chapter has settled. publishCatalogue clears
     * it.
     */
    private var pendingToc: List<RaldeVanChapter>? = null
    @Volatile
    private var chapterListener: ((List<OnlineBookChapter>, Int) -> Unit)? = null
    @Volatile
    private var readLocator: String? = null
    @Volatile
    private var ttsLocator: String? = null
    @Volatile
    private var lastReadAt: Long? = null
    private var filePath: String = ""
    @Volatile
    private var bookId: String?
    @Volatile
    private var catalogueReady: Boolean
    private var firstChapterLoaded: Boolean = false

    /**
     * Caches under both URLs and records the alias. For example, a request for ".../c1" answered
     * from ".../c1?p=2" fills both keys and maps c1 to c1?p=2, and then starts a novel judgement.
     */
    private fun cacheContent(requestedUrl: String, content: RaldeVanChapterContent) {
        contentCache[requestedUrl] = content
        contentCache[content.currentUrl] = content
        urlAliases[requestedUrl] = content.currentUrl
        judgeChapterNovel(content)
    }

    /**
     * Samples only the first 3000 characters, off the calling thread. A null judge result leaves
     * the state unchanged.
     */
    private fun judgeChapterNovel(content: RaldeVanChapterContent) {
        if (closed.get() || content.textContent.isBlank() || !judgedChapterUrls.add(content.currentUrl)) return
        val sample = content.textContent.take(3000)
        scope.launch {
            val isNovel = BookNovelJudge.judgeSampledText(sample)?.isNovel ?: return@launch
            // Shares the lock with close, so a judgement finishing during close cannot overwrite
            // the reset to null.
            synchronized(novelState) {
                // Once any chapter is judged a novel, the result sticks.
                if (!closed.get() && novelState.value != true) novelState.value = isNovel
            }
        }
    }

    /**
     * Persists only successful results that carry HTML, and only once a shelf book id exists.
     */
    private fun saveFetchedContent(url: String, result: Result<RaldeVanChapterContent>) {
        if (closed.get()) return
        val content = result.getOrNull() ?: return
        if (content.contentHtml.isNullOrBlank()) return
        bookId?.let { bookRepository?.saveOnlineSourceBookChapter(it, url, content.title, content) }
    }

    private fun loadCatalogue() {
        if (catalogueUrl.isBlank()) return
        RaldeVanTaskCoordinator.loadToc(
            context = appContext,
            sessionId = sessionId,
            bookSourceId = bookSourceId,
            tocUrl = catalogueUrl,
            title = bookTitle,
            library = library,
            parseRules = parseRules,
        ) { result ->
            val tocChapters = result.getOrNull()?.chapters.orEmpty()
            // An empty or failed contents list only ends loading, so the current chapters stay as
            // they are.
            if (!closed.get() && tocChapters.isNotEmpty()) {
                applyToc(tocChapters)
            } else {
                loadingState.value = false
            }
        }
    }

    private fun notifyLoading(chapterUrl: String, loading: Boolean) {
        // Listener exceptions are swallowed so one listener cannot stop the others or break the
        // coordinator callback.
        listeners.forEach { runCatching { it(chapterUrl, loading) } }
    }

    /**
     * Called after the first-chapter fetch settles either way, so a failed first chapter does not
     * block the contents list forever.
     */
    private fun markFirstChapterReady() {
        firstChapterLoaded = true
        publishCatalogue()
    }

    private fun applyToc(tocChapters: List<RaldeVanChapter>) {
        pendingToc = tocChapters
        publishCatalogue()
    }

    /**
     * Re-anchors both locators to the new URL list and keeps a locator unchanged when the merger
     * returns null. They are persisted only with a book id.
     */
    private fun updateProgressForChapters(list: List<RaldeVanChapter>) {
        val urls = list.map { it.url }
        readLocator = readLocator?.let { RaldeVanStateMerger.updateLocatorProgress(it, urls, catalogueReady = true) ?: it }
        ttsLocator = ttsLocator?.let { RaldeVanStateMerger.updateLocatorProgress(it, urls, catalogueReady = true) ?: it }
        val id = bookId ?: return
        readLocator?.let { bookRepository?.updateReadProgress(id, it) }
        ttsLocator?.let { bookRepository?.updateTtsProgress(id, it) }
    }

    /**
     * Runs twice at most with effect: first on contents-list arrival and then on first-chapter
     * readiness, and whichever comes second publishes.
     */
    private fun publishCatalogue() {
        val list = pendingToc ?: return
        if (closed.get() || !firstChapterLoaded) return
        val requestedFirstUrl = urlAliases[firstChapterUrl] ?: firstChapterUrl
        // The TOC may list the first chapter under its resolved URL; map it back to the requested one.
        // Otherwise keep the already opened first chapter in front of the TOC.
        val newChapters = if (list.any { it.url == firstChapterUrl || it.url == requestedFirstUrl }) {
            // For example, with firstChapterUrl "a" resolved to "a2", a contents entry "a2" is
            // renamed "a" so the cache keys and chapter URLs agree.
            list.map { chapter ->
                if (chapter.url == requestedFirstUrl) chapter.copy(url = firstChapterUrl) else chapter
            }
        } else {
            // For example, contents [x, y] without "a" become [a, x, y]. distinctBy then keeps the
            // first of any duplicate URLs.
            chapters.take(1) + list
        }.distinctBy { it.url }
        // Cleared before the other steps, so a later call returns at once instead of publishing
        // again.
        pendingToc = null
        chapters = newChapters
        catalogueReady = true
        updateProgressForChapters(newChapters)
        bookId?.let { bookRepository?.updateOnlineSourceBookToc(it, newChapters) }
        // The listener gets the new list and the index of the first chapter within it.
        chapterListener?.invoke(newChapters.toTocItems(), chapterCount)
        loadingState.value = false
    }

    /**
     * A cache hit returns a finished future. Otherwise computeIfAbsent makes sure only one
     * coordinator request per URL is in flight, and callers share its future.
     */
    private fun requestChapter(chapterUrl: String): CompletableFuture<String> {
        contentCache[chapterUrl]?.let { return CompletableFuture.completedFuture(it.textContent) }
        return pendingFutures.computeIfAbsent(chapterUrl) { requestedUrl ->
            notifyLoading(requestedUrl, true)
            val future = CompletableFuture<String>()
            RaldeVanTaskCoordinator.openChapter(
                context = appContext,
                sessionId = sessionId,
                bookSourceId = bookSourceId,
                chapterUrl = requestedUrl,
                title = bookTitle,
                library = library,
                parseRules = parseRules,
            ) { result ->
                result.fold(
                    onSuccess = { chapter ->
                        cacheContent(requestedUrl, chapter)
                        bookId?.let {
                            // Saved under the requested URL, the one the chapter list uses.
                            bookRepository?.saveOnlineSourceBookChapter(
                                bookId = it,
                                chapterUrl = requestedUrl,
                                title = chapter.title,
                                content = chapter,
                            )
                        }
                        updateSingleChapterTitle(requestedUrl, chapter.title)
                        if (requestedUrl == firstChapterUrl) markFirstChapterReady()
                        future.complete(chapter.textContent)
                    },
                    onFailure = {
                        if (requestedUrl == firstChapterUrl) markFirstChapterReady()
                        future.completeExceptionally(it)
                    },
                )
                // The two-argument remove drops only this future, not a newer one stored for the
                // same URL.
                pendingFutures.remove(requestedUrl, future)
                notifyLoading(requestedUrl, false)
            }
            future
        }
    }

    private fun List<RaldeVanChapter>.toTocItems(): List<OnlineBookChapter> =
        map { OnlineBookChapter(title = it.title, url = it.url) }

    /**
     * Renames only the single placeholder chapter, before any contents list replaces it, and only
     * with a non-blank fetched title.
     */
    private fun updateSingleChapterTitle(requestedUrl: String, chapterTitle: String) {
        if (chapters.size != 1 || chapters.first().url != requestedUrl || chapterTitle.isBlank()) return
        val newChapters = listOf(chapters.first().copy(title = chapterTitle))
        chapters = newChapters
        chapterListener?.invoke(newChapters.toTocItems(), 0)
    }

    /**
     * Finds the current chapter from the read locator against the live chapter list. It falls back
     * to the snapshot's own URL and title when there is no locator or it does not resolve.
     */
    private fun refreshSnapshot(snapshot: RaldeVanShelfSnapshot): RaldeVanShelfSnapshot {
        val currentChapters = chapters.toList()
        val chapterUrl = readLocator?.let { locator ->
            RaldeVanStateMerger.resolveChapterUrl(locator, currentChapters.map { it.url })
        } ?: snapshot.currentChapterUrl
        val chapterTitle = currentChapters.firstOrNull { it.url == chapterUrl }?.title
            ?: snapshot.currentChapterTitle
        return snapshot.copy(
            chapters = currentChapters,
            currentChapterUrl = chapterUrl,
            currentChapterTitle = chapterTitle,
            currentContent = contentCache[chapterUrl],
            progressJson = readLocator,
            ttsProgressJson = ttsLocator,
            lastReadAt = lastReadAt,
            localFilePath = filePath,
        )
    }

    /**
     * Index of firstChapterUrl in chapters, or 0 when absent. For example, [x, a, y] with first
     * chapter "a" gives 1, and a missing URL gives -1, which becomes 0.
     */
    @get:JvmName("firstChapterIndex") private val chapterCount: Int
        get() = chapters.indexOfFirst { it.url == firstChapterUrl }.coerceAtLeast(0)

    /**
     * Emits the novel judgement from judgeChapterNovel: null until judged, and true stays true
     * until close.
     */
    val loadingStateFlow: StateFlow<Boolean?>
        get() = novelStateView

    /**
     * True while the contents list is still expected.
     */
    val loadedStateFlow: StateFlow<Boolean> get() = loadingStateView

    fun getBookInfo(): OnlineBookMetadata = bookInfo

    override fun openFile(filePath: String) {
        // The stored path is reported as localFilePath in refreshSnapshot.
        this.filePath = filePath.orEmpty()
    }

    fun getBookId(): String? = bookId

    fun getCatalogName(): String = catalogueUrl

    override fun getChapters(): List<OnlineBookChapter> = chapters.toTocItems()

    /**
     * Blocks the caller. It checks the memory cache first, then the repository cache, then a
     * network fetch waited on for up to 75 seconds.
     */
    fun getChapterText(chapterIndex: Int): String? {
        if (closed.get()) return null
        val chapter = chapters.getOrNull(chapterIndex) ?: return null
        contentCache[chapter.url]?.let { return it.textContent }
        val cachedChapter = bookId?.let { id ->
            runBlocking { bookRepository?.getOnlineSourceBookCachedChapter(id, chapter.url) }
        }
        // Checked again because the repository read can block while close runs, and caching now
        // would refill the cleared maps.
        if (closed.get()) return null
        cachedChapter?.let {
            cacheContent(chapter.url, it)
            return it.textContent
        }
        val future = requestChapter(chapter.url)
        // A timeout, failed fetch or cancellation becomes null. After a timeout the fetch keeps
        // running and still fills the cache.
        return runCatching { future.get(75, TimeUnit.SECONDS) }.getOrNull()
    }

    /**
     * The value named title holds the chapter text. When the cached content has no HTML and the
     * book is on the shelf, a one-time background refetch saves HTML for later calls, and this
     * call returns null HTML.
     */
    fun getChapterContentOrNull(chapterIndex: Int): OnlineChapterContent? {
        val title = getChapterText(chapterIndex) ?: return null
        val chapter = chapters.getOrNull(chapterIndex) ?: return null
        val cached = contentCache[chapter.url]
        if (cached?.contentHtml.isNullOrBlank() && bookId != null && fetchingUrls.add(chapter.url)) {
            RaldeVanTaskCoordinator.openChapter(
                context = appContext,
                sessionId = sessionId,
                bookSourceId = bookSourceId,
                chapterUrl = chapter.url,
                title = bookTitle,
                library = library,
                parseRules = parseRules,
            ) { result -> saveFetchedContent(chapter.url, result) }
        }
        // The base URL prefers the resolved URL so relative links in the HTML resolve against the
        // page actually fetched.
        return OnlineChapterContent(
            textContent = title,
            contentHtml = cached?.contentHtml,
            baseUrl = cached?.currentUrl ?: chapter.url,
        )
    }

    override fun setChapterListener(listener: (List<OnlineBookChapter>, Int) -> Unit) {
        chapterListener = listener
        // Replays the current list and first-chapter index at once, so a late listener does not
        // wait for the next publish.
        listener?.invoke(chapters.toTocItems(), chapterCount)
    }

    @get:JvmName("isSessionOpen") private val isOpen: Boolean
        get() = !closed.get()

    /**
     * The mutex serializes calls so concurrent taps cannot add the book twice. It returns null
     * without a repository or parse rules, or when neither index points at a chapter.
     */
    suspend fun ensureInBookshelf(initialChapterIndex: Int): AddToShelfResult? = mutex.withLock {
        val repository = bookRepository ?: return@withLock null
        bookId?.let { return@withLock AddToShelfResult(it) }
        val rules = parseRules ?: return@withLock null
        val currentChapters = chapters.toList()
        val chapter = currentChapters.getOrNull(initialChapterIndex)
            ?: currentChapters.getOrNull(chapterCount)
            ?: return@withLock null
        // Also looks the content up through its alias, in case it was stored only under the
        // resolved URL.
        val cached = contentCache[chapter.url] ?: urlAliases[chapter.url]?.let(contentCache::get)
        val snapshot = RaldeVanShelfSnapshot(
            bookSourceId = bookSourceId,
            title = bookTitle,
            author = bookAuthor,
            cover = bookCover,
            siteCode = siteCode,
            library = library,
            language = bookLanguage,
            tocUrl = catalogueUrl,
            firstChapterUrl = firstChapterUrl,
            parseRules = rules,
            chapters = currentChapters,
            currentChapterUrl = chapter.url,
            currentChapterTitle = chapter.title,
            currentContent = cached,
        )
        // The repository gets a callback that rebuilds the snapshot from live chapters, locators
        // and file path.
        val result = repository.addOnlineSourceBookToBookshelf(snapshot) {
            refreshSnapshot(snapshot)
        }
        // Any result other than Success gives null, and bookId stays unset.
        val book = (result as? CoreResult.Success)?.data ?: return@withLock null
        bookId = book.bookId
        repository.updateOnlineSourceBookToc(book.bookId, chapters.toList())
        // toMap iterates over a snapshot of the cache. Entries stored under both URLs are each
        // saved under their own key.
        contentCache.toMap().forEach { (url, content) ->
            repository.saveOnlineSourceBookChapter(book.bookId, url, content.title, content)
        }
        AddToShelfResult(book.bookId)
    }

    override fun isAvailable(): Boolean {
        // Has a side effect: finding the book on the shelf sets bookId, which turns on persistence
        // everywhere else.
        val book = bookRepository?.findOnlineBookInBookshelf(bookSourceId) ?: return false
        bookId = book.bookId
        return true
    }

    fun isDownloaded(chapterIndex: Int): Boolean {
        if (closed.get()) return false
        val chapter = chapters.getOrNull(chapterIndex) ?: return false
        NavigationLauncher.startActivity(
            RaldeVanOriginalPageActivity.createIntent(
                url = urlAliases[chapter.url] ?: chapter.url,
                originalUrl = chapter.url,
                title = bookTitle,
            ),
            appContext,
        )
        return true
    }

    /**
     * Re-anchors the locator to the current chapter URLs, passing whether the catalogue is final,
     * and keeps the input when the merger returns null. It is only stored in memory here.
     */
    override fun saveProgress(locatorJson: String, lastReadAt: Long, isTts: Boolean): String {
        val chapterUrls = chapters.map { it.url }
        val newLocator = RaldeVanStateMerger.updateLocatorProgress(locatorJson, chapterUrls, catalogueReady) ?: locatorJson
        if (isTts) {
            ttsLocator = newLocator
        } else {
            readLocator = newLocator
        }
        this.lastReadAt = lastReadAt
        return newLocator
    }

    // OnlineBookSource, as the reader names its members.
    override fun isOpen(): Boolean = isOpen

    /** An empty book id: the book could not be added to the shelf (same convention as getBookIdOrEmpty). */
    override suspend fun loadChapter(chapterIndex: Int): AddToShelfResult =
        ensureInBookshelf(chapterIndex) ?: AddToShelfResult("")

    /** An unavailable chapter (closed source, bad index, failed fetch) reads as empty text. */
    override fun getChapterContent(chapterIndex: Int): OnlineChapterContent =
        getChapterContentOrNull(chapterIndex) ?: OnlineChapterContent(textContent = "")

    override fun getMetadata(): OnlineBookMetadata = bookInfo

    override fun getChapterTitle(chapterIndex: Int): String = chapters.getOrNull(chapterIndex)?.title.orEmpty()

    override fun getBookIdOrEmpty(): String = bookId.orEmpty()

    override fun getChapterCount(): Int = chapters.size

    override fun getBookTitle(): String = bookTitle

    /** A chapter counts as downloaded once its content is cached (under its requested URL). */
    override fun isChapterDownloaded(chapterIndex: Int): Boolean =
        chapters.getOrNull(chapterIndex)?.let { contentCache.containsKey(it.url) } == true

    /** Ready once the catalogue has loaded (or there was none to load). */
    override fun observeReady(): StateFlow<Boolean> = readyState

    /**
     * Lazy, so it is built on first observation. It is shared eagerly in scope and seeded from the
     * current loading value, so it is correct from the start.
     */
    private val readyState: StateFlow<Boolean> by lazy {
        loadingStateView.map { !it }.stateIn(scope, SharingStarted.Eagerly, !loadingStateView.value)
    }

    override fun observeLoading(): StateFlow<Boolean> = loadingStateView

    override fun close() {
        // compareAndSet makes close run once even when called concurrently.
        if (!closed.compareAndSet(false, true)) return
        scope.cancel()
        // Under the same lock as judgeChapterNovel, so no in-flight judgement can republish after
        // this reset.
        synchronized(novelState) { novelState.value = null }
        judgedChapterUrls.clear()
        loadingState.value = false
        chapterListener = null
        listeners.clear()
        RaldeVanTaskCoordinator.cancelSession(sessionId)
        // Cancelling the futures wakes threads blocked in getChapterText, which then return null.
        pendingFutures.values.forEach { it.cancel(true) }
        pendingFutures.clear()
        contentCache.clear()
        urlAliases.clear()
    }

    private companion object {
    }
}
