/*
 * Imitates a server-sent-events client by playing a fixed script instead of opening a connection.
 * start resets the retry state, stores the request with SSE headers added, and launches one
 * coroutine. One second apart, that coroutine sets state to Connected, emits a single BOOK event
 * carrying the bundled JSON, and sets state to Completed. Callers see progress only through the
 * events and state flows. The job handles, retry count and last request are plain mutable fields
 * shared by the caller's thread and launched coroutines.
 */
package com.solviria.app.data.repository.search

import app.log.ReaderLogger
import com.solviria.app.core.network.sse.ConnectionState
import com.solviria.app.core.network.sse.SseClient
import com.solviria.app.core.network.sse.SseEvent
import com.solviria.app.core.utils.createSharedFlow
import com.solviria.app.data.repository.search.handler.search.strategy.keyword.KeywordSearchEventType
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.sse.EventSource
import java.util.concurrent.atomic.AtomicReference

/**
 * Simulates an SSE (Server-Sent Events) client with support for:
 * - Retry with a fixed delay
 * - Timeout countdown
 * - Logging
 */
class TestSseManager(
    private val client: OkHttpClient,
    private val coroutineScope: CoroutineScope,
    private val timeout: Duration = 15.seconds,
    private val maxRetries: Int = 3,
    private val retryDelayMillis: Long = 2000L,
    private val enableLog: Boolean = true
) : SseClient {

    /**
     * In the shown code this is only ever cleared, so in the scripted path cancel's getAndSet
     * returns null and nothing else is cancelled.
     */
    private val eventSourceRef = AtomicReference<EventSource>()

    private val _events = createSharedFlow<SseEvent>()
    override val events: SharedFlow<SseEvent> = _events.asSharedFlow()

    private val _state = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    override val state: StateFlow<ConnectionState> = _state.asStateFlow()

    private var timeoutJob: Job? = null
    /**
     * connect overwrites this on every run, so cancel stops only the most recently launched
     * script.
     */
    private var currentJob: Job? = null
    private var lastRequest: Request? = null
    /**
     * start resets this to 0, and tryReconnect stops once it reaches maxRetries. With the default
     * 3, the fourth failure reports Error.
     */
    private var retryCount = 0
    private var isClosedByServer = false

    private fun log(msg: String) {
        if (enableLog) ReaderLogger.debug(TAG, msg)
    }

    /**
     * cancel runs first so an earlier script or countdown stops changing state. The Idle that
     * cancel sets is replaced at once by Connecting.
     */
    override fun start(request: Request) {
        cancel()

        val fixedRequest = request.ensureSseHeaders()
        log("Starting SSE with URL: ${request.url}")

        _state.value = ConnectionState.Connecting
        retryCount = 0
        isClosedByServer = false
        // Retries read this request, so they reuse the header-adjusted copy rather than the
        // caller's original.
        lastRequest = fixedRequest

        connect(fixedRequest)
    }

    /**
     * Each handle is null-checked, so this also works when nothing has been started. The handles
     * are not cleared, so calling it again cancels already-finished jobs.
     */
    override fun cancel() {
        log("Cancelling SSE")

        timeoutJob?.cancel()
        currentJob?.cancel()

        eventSourceRef.getAndSet(null)?.cancel()

        _state.value = ConnectionState.Idle
    }

    private fun cancelTimeout() {
        log("cancelTimeout")
        timeoutJob?.cancel()
        timeoutJob = null
    }

    /**
     * The whole run takes about three seconds: Connected at 1 s, the event at 2 s, and Completed
     * at 3 s.
     */
    private fun connect(request: Request) {
        log("connect")
        currentJob = coroutineScope.launch {
            // 模拟 SSE 连接的延迟过程
            delay(1000) // 模拟网络延迟

            // 成功状态时发送 Connected
            _state.value = ConnectionState.Connected

            delay(1000)

            // tryEmit does not suspend. Whether the event is kept when nobody is collecting
            // depends on the replay and buffer settings of createSharedFlow.
            _events.tryEmit(
                SseEvent(
                    type = KeywordSearchEventType.BOOK.value,
                    data = testJson.trim(),
                    id = "111"
                )
            )

            delay(1000)

            _state.value = ConnectionState.Completed
        }
    }


    /**
     * The headers are added only when absent, so values the caller set win. newBuilder works on a
     * copy, leaving the receiver unchanged.
     */
    private fun Request.ensureSseHeaders(): Request {
        val b = newBuilder()
        if (header("Accept") == null) b.header("Accept", "text/event-stream")
        if (header("Cache-Control") == null) b.header("Cache-Control", "no-cache")
        return b.build()
    }

    /**
     * Any pending timer is cancelled first, so at most one countdown is tracked. With the default
     * 15 s timeout, state becomes Timeout 15 s after the last call unless cancelTimeout or cancel
     * runs before then.
     */
    private fun startTimeoutCountdown() {
        log("startTimeoutCountdown")

        timeoutJob?.cancel()

        timeoutJob = coroutineScope.launch {
            delay(timeout)

            log("Timeout reached (${timeout.inWholeSeconds}s), cancelling SSE")

            // cancels this countdown coroutine's own scope
            this.cancel()

            _state.value = ConnectionState.Timeout
        }
    }

    /**
     * With the defaults, the first three failures each publish Reconnecting(1), (2), (3) and rerun
     * connect after 2 s. A fourth failure, or one with no stored request, publishes Error carrying
     * the throwable.
     */
    private fun tryReconnect(t: Throwable) {
        log("tryReconnect")

        if (retryCount < maxRetries && lastRequest != null) {
            retryCount++
            _state.value = ConnectionState.Reconnecting(retryCount)
            log("Retrying SSE... ($retryCount/$maxRetries)")

            // schedule retry
            coroutineScope.launch {
                delay(retryDelayMillis)

                lastRequest?.let { connect(it) }
            }
        } else {
            log("Max retries reached or request is null. Not retrying.")
            _state.value = ConnectionState.Error(t)
        }
    }

    companion object {
        private const val TAG = "TestSseManager"
    }

    /**
     * Three book records emitted as the event data after trim. The second record leaves most
     * fields null and the third has an empty detailUrl, so consumers meet both shapes.
     */
    private val testJson = """[
  {
    "title": "Effective Kotlin",
    "author": "Marcin Moskala",
    "publisher": "Leanpub",
    "year": "2020",
    "language": "English",
    "fileSize": 5242880,
    "description": "Effective Kotlin is a book that provides a deep dive into Kotlin best practices, covering topics such as null safety, immutability, functional programming, and clean architecture. It is widely appreciated by Kotlin developers for its practical advice and code examples.",
    "format": "PDF,EPUB",
    "price": "9.99",
    "priceUnit": "$",
    "cover": "https://example.com/covers/effective-kotlin.jpg",
    "drm": false,
    "s3Id": "abc123",
    "md5": "1a79a4d60de6718e8e5b326e338ae533",
    "storeId": "store001",
    "storeName": "Leanpub Store",
    "downloadUrl": "https://example.com/downloads/effective-kotlin.pdf",
    "detailUrl": "https://example.com/books/effective-kotlin"
  },
  {
    "title": "Introduction to Algorithms",
    "author": "Thomas H. Cormen",
    "publisher": null,
    "year": null,
    "language": "English",
    "fileSize": null,
    "description": "This book offers a comprehensive introduction to the modern study of computer algorithms, presenting many algorithms and covering them in considerable depth. It is commonly used in university-level courses and widely recognized as a classic in the field.",
    "format": "MOBI",
    "price": null,
    "priceUnit": null,
    "cover": "https://example.com/covers/intro-to-algo.jpg",
    "drm": null,
    "s3Id": null,
    "md5": null,
    "storeId": null,
    "storeName": null,
    "downloadUrl": null,
    "detailUrl": "https://example.com/books/intro-to-algo"
  },
  {
    "title": "深入理解Java虚拟机（Open Library）",
    "author": "周志明",
    "publisher": "机械工业出版社",
    "year": "2019",
    "language": "中文",
    "fileSize": 7340032,
    "description": "《深入理解Java虚拟机》是Java工程师必读的经典著作，系统讲解了Java虚拟机的运行机制、内存结构、垃圾回收算法、类加载机制、性能调优等核心内容。书中结合大量实际案例，深入浅出地分析了虚拟机在不同场景下的表现和优化策略，适合中高级Java开发者提升性能调优能力。",
    "format": "EPUB",
    "price": "49.00",
    "priceUnit": "¥",
    "cover": "https://example.com/covers/jvm-deep.jpg",
    "drm": true,
    "s3Id": "zxc456",
    "md5": "9e107d9d372bb6826bd81d3542a419d6",
    "storeId": "storeCN01",
    "storeName": "中国图书库",
    "downloadUrl": "https://example.com/downloads/jvm-deep.pdf",
    "detailUrl": ""
  }
]
"""
}
