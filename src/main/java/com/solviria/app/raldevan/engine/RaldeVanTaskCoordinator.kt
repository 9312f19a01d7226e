package com.solviria.app.raldevan.engine

import android.content.Context
import android.os.Handler
import android.os.Looper
import app.log.ReaderLogger
import app.raldevan.RaldeVanChapter
import app.raldevan.RaldeVanChapterContent
import app.raldevan.RaldeVanSourcePreview
import app.raldevan.RaldeVanTaskParseRules
import app.raldevan.RaldeVanToc
import com.solviria.app.raldevan.model.RaldeVanTaskException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Runs the web-book tasks: reading a table of contents, reading one chapter and previewing a
 * source site. Each task fetches its page and parses it with the source's selectors (defaults when
 * a source has none). Tasks belong to a session so a page can cancel all of its tasks at once;
 * listeners are called on the main thread, at most once, and never after a cancel.
 * Results may also arrive from the script engine through the bridge ([handleResult]).
 */
object RaldeVanTaskCoordinator {

    /** A started task; pass it to [cancel]. */
    class Task internal constructor(val taskId: String, val sessionId: String) {
        internal var job: Job? = null
        internal var deliver: ((Result<Any>) -> Unit)? = null
    }

    @JvmStatic
    val instance: RaldeVanTaskCoordinator get() = this

    private const val TAG = "RaldeVanTaskCoordinator"
    private val DEFAULT_CONTENT_ROOTS = listOf("article", "#content", ".content", "#chaptercontent", "main", "body")
    private val DEFAULT_TITLE_SELECTORS = listOf("h1", ".title", "title")
    private val DEFAULT_TOC_CONTAINERS = listOf("#list", ".listmain", ".chapter-list", "#chapterlist", "body")

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val tasks = ConcurrentHashMap<String, Task>()
    private val client by lazy {
        OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build()
    }

    fun loadToc(
        context: Context,
        sessionId: String,
        bookSourceId: String,
        tocUrl: String,
        title: String = "",
        library: String = "zh",
        parseRules: RaldeVanTaskParseRules? = null,
        listener: (Result<RaldeVanToc>) -> Unit,
    ): Task = start(sessionId, listener) {
        val document = fetch(tocUrl)
        RaldeVanToc(document.location().ifBlank { tocUrl }, parseToc(document, parseRules))
    }

    fun openChapter(
        context: Context,
        sessionId: String,
        bookSourceId: String,
        chapterUrl: String,
        title: String = "",
        library: String = "zh",
        parseRules: RaldeVanTaskParseRules? = null,
        listener: (Result<RaldeVanChapterContent>) -> Unit,
    ): Task = start(sessionId, listener) {
        val document = fetch(chapterUrl)
        parseChapter(document, chapterUrl, title, parseRules)
    }

    fun previewSource(
        context: Context,
        sessionId: String,
        bookSourceId: String,
        title: String,
        previewUrl: String,
        siteCode: String = "",
        parseRules: RaldeVanTaskParseRules? = null,
        listener: (Result<RaldeVanSourcePreview>) -> Unit,
    ): Task = start(sessionId, listener) {
        parsePreview(fetch(previewUrl), previewUrl)
    }

    /** Stops one task; its listener is not called afterwards. */
    fun cancel(task: Task) {
        tasks.remove(task.taskId)
        task.job?.cancel()
    }

    /** Stops every task of [sessionId]. */
    fun cancelSession(sessionId: String) {
        tasks.values.filter { it.sessionId == sessionId }.forEach(::cancel)
    }

    /**
     * A result reported by the script engine: `taskId` names the task, `error` (with `errorCode`)
     * fails it. Unknown or finished tasks are ignored.
     */
    fun handleResult(args: Map<String, Any?>) {
        val taskId = args["taskId"] as? String ?: return
        val task = tasks[taskId] ?: return
        val error = args["error"] as? String
        if (error != null) {
            finish(task, Result.failure(RaldeVanTaskException(args["errorCode"] as? String ?: "script_error", error)))
        } else {
            ReaderLogger.debug(TAG, "handleResult: script result for task=$taskId")
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> start(sessionId: String, listener: (Result<T>) -> Unit, work: () -> T): Task {
        val task = Task(UUID.randomUUID().toString(), sessionId)
        task.deliver = { result -> listener(result as Result<T>) }
        tasks[task.taskId] = task
        task.job = scope.launch {
            val result = runCatching { work() }
            result.exceptionOrNull()?.let { ReaderLogger.warn(TAG, "task ${task.taskId} failed: ${it.message}") }
            finish(task, result)
        }
        return task
    }

    private fun finish(task: Task, result: Result<Any>) {
        // Removal on the main thread decides the single delivery: a cancelled or already finished task is skipped.
        mainHandler.post { if (tasks.remove(task.taskId) != null) task.deliver?.invoke(result) }
    }

    private fun fetch(url: String): Document {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw RaldeVanTaskException("http_${response.code}", "HTTP ${response.code} for $url")
            val body = response.body?.string().orEmpty()
            return Jsoup.parse(body, response.request.url.toString())
        }
    }

    /** Links inside the TOC container, in page order, without repeats. */
    internal fun parseToc(document: Document, rules: RaldeVanTaskParseRules?): List<RaldeVanChapter> {
        val containers = rules?.tocContainerSelectors.orEmpty().ifEmpty { DEFAULT_TOC_CONTAINERS }
        val container = containers.firstNotNullOfOrNull { document.selectFirst(it) } ?: document.body()
        val items = rules?.tocItemSelectors.orEmpty()
            .firstNotNullOfOrNull { selector -> container.select(selector).takeIf { it.isNotEmpty() } }
            ?: container.select("a[href]")
        val seen = HashSet<String>()
        return items.mapNotNull { element ->
            val link = if (element.tagName() == "a") element else element.selectFirst("a[href]") ?: return@mapNotNull null
            val url = link.absUrl("href")
            val title = link.text().trim()
            if (url.isBlank() || title.isBlank() || url.startsWith("javascript", true) || !seen.add(url)) null
            else RaldeVanChapter(title, url)
        }
    }

    /** The chapter's title and its body text, paragraphs kept on separate lines. */
    internal fun parseChapter(
        document: Document,
        url: String,
        fallbackTitle: String,
        rules: RaldeVanTaskParseRules?,
    ): RaldeVanChapterContent {
        val roots = rules?.contentRootSelectors.orEmpty().ifEmpty { DEFAULT_CONTENT_ROOTS }
        val root = roots.firstNotNullOfOrNull { document.selectFirst(it) } ?: document.body()
        root.select("script, style, noscript").remove()
        val titles = rules?.chapterTitleSelectors.orEmpty().ifEmpty { DEFAULT_TITLE_SELECTORS }
        val title = titles.firstNotNullOfOrNull { selector ->
            document.selectFirst(selector)?.text()?.trim()?.takeIf { it.isNotEmpty() }
        } ?: fallbackTitle
        val paragraphs = root.select("p").map { it.text().trim() }.filter { it.isNotEmpty() }
        val text = if (paragraphs.isNotEmpty()) paragraphs.joinToString("\n") else root.wholeText().trim()
        if (text.isBlank()) throw RaldeVanTaskException("empty_content", "No chapter text at $url")
        return RaldeVanChapterContent(title, document.location().ifBlank { url }, text, root.html())
    }

    /** Page title, description, site name and icons as the site declares them. */
    internal fun parsePreview(document: Document, url: String): RaldeVanSourcePreview {
        fun meta(vararg keys: String) = keys.firstNotNullOfOrNull { key ->
            document.selectFirst("meta[property=$key], meta[name=$key]")?.attr("content")?.trim()?.takeIf { it.isNotEmpty() }
        }
        val icons = document.select("link[rel~=(?i)icon]").map { it.absUrl("href") }.filter { it.isNotBlank() }
        return RaldeVanSourcePreview(
            title = meta("og:title") ?: document.title().trim().takeIf { it.isNotEmpty() },
            description = meta("og:description", "description"),
            iconUrls = icons,
            siteName = meta("og:site_name"),
            resolvedUrl = document.location().ifBlank { url },
        )
    }
}
