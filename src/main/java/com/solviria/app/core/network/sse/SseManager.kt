/*
 * Runs one server-sent-events stream at a time over OkHttp, publishing each event to a shared flow
 * and each lifecycle step to a state flow. start() resets through cancel(), adds default headers
 * and calls connect(), which arms a timeout and opens an EventSource whose listener drives the
 * state. Failures go to tryReconnect(), which reopens the same Request object after a delay until
 * maxRetries is spent. Callbacks compare their request with currentRequest, so a failure from a
 * superseded connection neither disarms the newer timeout nor starts a retry.
 */
package com.solviria.app.core.network.sse

import app.log.ReaderLogger
import com.solviria.app.core.utils.createSharedFlow
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources

/**
 * 高级 SSE 管理器
 * - Flow 输出事件
 * - 超时控制
 * - 自动重连
 * - 状态机
 * - close 处理
 */
internal class SseManager(
    private val client: OkHttpClient,
    private val coroutineScope: CoroutineScope,
    private val timeout: Duration = 15.toDuration(DurationUnit.SECONDS), // 超时时间 15 秒
    private val maxRetries: Int = 3,                 // 最大重试次数
    private val retryDelayMillis: Long = 2000L,      // 重连间隔 2 秒
    private val enableLog: Boolean = true,            // 是否启用日志
    private val handleSearchPermissionDenied: Boolean = false
) : SseClient {

    private var connectJob: Job? = null
    private var timeoutJob: Job? = null
    /**
     * Counts retries for the whole session started by start(); onOpen does not reset it, so with
     * maxRetries = 3 the fourth failure ends in Error even if connections opened in between.
     */
    private var retryCount = 0
    /**
     * Set by cancel() and by a permission-denied result so a later onClosed does not report
     * Completed; start() clears it.
     */
    private var cancelled = false
    private val eventSourceRef = AtomicReference<EventSource?>()

    /**
     * Request with default headers for the active session; listeners compare it by identity to
     * recognise their own connection, and null means cancel() ran.
     */
    private var currentRequest: Request? = null

    // 对外只读 SharedFlow
    private val mutableEvents = createSharedFlow<SseEvent>(extraBufferCapacity = 64)
    override val events = mutableEvents.asSharedFlow()

    // 对外只读 StateFlow
    private val mutableState = MutableStateFlow<ConnectionState>(ConnectionState.Idle)
    override val state = mutableState.asStateFlow()


    override fun start(request: Request) {
        // Tears down any previous connection and pending retry first, leaving state Idle before it
        // becomes Connecting.
        cancel() // 保证幂等
        val requestToConnect = request.withDefaultHeaders()

        log("Starting SSE with URL: ${request.url}")
        mutableState.value = ConnectionState.Connecting
        retryCount = 0 // 重置重试计数器
        cancelled = false
        currentRequest = requestToConnect
        connect(requestToConnect)
    }

    override fun cancel() {
        log("Cancelling SSE")
        cancelled = true
        cancelTimeout()
        timeoutJob?.cancel()
        connectJob?.cancel()
        eventSourceRef.getAndSet(null)?.cancel()
        mutableState.value = ConnectionState.Idle
        currentRequest = null
    }

    private fun cancelTimeout() {
        log("cancelTimeout")
        timeoutJob?.cancel()
        timeoutJob = null
    }

    private fun connect(request: Request) {
        log("connect")
        val listener = object : EventSourceListener() {
            override fun onOpen(eventSource: EventSource, response: Response) {
                log("SSE Opened")
                eventSourceRef.set(eventSource)
                mutableState.value = ConnectionState.Connected
                cancelTimeout() // 立刻取消超时倒计时
            }

            override fun onEvent(
                eventSource: EventSource,
                id: String?,
                type: String?,
                data: String
            ) {
                // A denied code ends the stream without retry: cancelled keeps onClosed from
                // replacing Error with Completed, and the Error state makes onFailure return
                // early.
                if (handleSearchPermissionDenied) {
                    SearchPermissionDeniedException.fromResponse(type, data)?.let { throwable ->
                        cancelled = true
                        cancelTimeout()
                        mutableState.value = ConnectionState.Error(throwable)
                        eventSource.cancel()
                        return
                    }
                }
                log("Received id: $id, type: $type, event: $data")
                // Emitting in a coroutine keeps the OkHttp callback thread from waiting on slow
                // collectors; started undispatched, the events keep the order they came in.
                coroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
                    mutableEvents.emit(SseEvent(id.orEmpty(), type.orEmpty(), data))
                }
            }

            override fun onClosed(eventSource: EventSource) {
                log("SSE Closed by server")
                if (!cancelled) {
                    mutableState.value = ConnectionState.Completed
                }
                cancelTimeout()
            }

            override fun onFailure(
                eventSource: EventSource,
                t: Throwable?,
                response: Response?
            ) {
                log("SSE Failure: ${t?.message}")
                // Only the current attempt may stop the timeout; a late failure from an older
                // request must not disarm the newer countdown.
                if (currentRequest === request) {
                    cancelTimeout()
                }
                if (mutableState.value.isSearchPermissionDeniedError()) return

                // A failed handshake's body may carry the denial as JSON, e.g. {"code":200006};
                // reading it is wrapped so an unreadable body counts as no match.
                if (handleSearchPermissionDenied && mutableState.value != ConnectionState.Idle) {
                    val throwable = response
                        ?.runCatching { body?.string() }
                        ?.getOrNull()
                        .let(SearchPermissionDeniedException::fromBody)
                    if (throwable != null) {
                        cancelled = true
                        mutableState.value = ConnectionState.Error(throwable)
                        return
                    }
                }

                // Idle means cancel() already ran, so this failure is not retried.
                if (mutableState.value != ConnectionState.Idle) {
                    tryReconnect(t, request)
                } else {
                    ReaderLogger.error(
                        "SseManager",
                        "onFailure current state is _state.value, no need to reconnect"
                    )
                }
            }
        }

        // 启动超时倒计时（只在还没连接上时生效）
        startTimeoutCountdown()

        // 新建 OkHttp EventSource
        connectJob = coroutineScope.launch {
            // Created inside the coroutine so connect() returns at once; the listener then reports
            // progress from OkHttp's callback threads.
            eventSourceRef.set(
                EventSources.createFactory(client).newEventSource(request, listener)
            )
        }
    }

    /**
     * Adds Accept and Cache-Control only where the caller set none, so caller values win; the
     * result is a new Request object, which becomes the identity currentRequest tracks.
     */
    private fun Request.withDefaultHeaders(): Request {
        val builder = newBuilder()
        if (header("Accept") == null) {
            builder.header("Accept", "text/event-stream")
        }
        if (header("Cache-Control") == null) {
            builder.header("Cache-Control", "no-cache")
        }
        return builder.build()
    }

    private fun log(msg: String) {
        if (enableLog) {
            ReaderLogger.debug("SseManager", msg)
        }
    }

    /**
     * Any earlier countdown is replaced, so each connect or reconnect gets a fresh full timeout
     * until onOpen disarms it.
     */
    private fun startTimeoutCountdown() {
        log("startTimeoutCountdown")
        timeoutJob?.cancel()
        timeoutJob = coroutineScope.launch {
            delay(timeout)
            log("Timeout reached (${timeout.inWholeSeconds}s), cancelling SSE")
            // cancel() also cancels this job, but cancellation only takes effect at a suspension
            // point, so the assignment below still runs and Timeout replaces the Idle set by
            // cancel().
            cancel()
            mutableState.value = ConnectionState.Timeout // 精确区分超时
        }
    }

    private fun tryReconnect(t: Throwable?, onFailureRequest: Request) {
        log("tryReconnect")
        // With maxRetries = 3 and retryCount starting at 0, failures move through Reconnecting(1),
        // (2), (3); the fourth reaches the else branch.
        if (retryCount < maxRetries && currentRequest != null) {
            // A failure from a superseded request neither retries nor changes state.
            if (currentRequest != onFailureRequest) {
                log("currentRequest and onFailureRequest not equals. Not retrying.")
                return
            }
            retryCount++
            mutableState.value = ConnectionState.Reconnecting(retryCount)
            log("Retrying SSE... ($retryCount/$maxRetries)")
            coroutineScope.launch {
                delay(retryDelayMillis)
                // Rechecked after the delay because start() or cancel() may have replaced or
                // cleared the request meanwhile; connect() rearms the timeout.
                currentRequest?.takeIf { it === onFailureRequest }?.let {
                    connect(it)
                }
            }
        } else {
            log("Max retries reached or request is null. Not retrying.")
            mutableState.value = ConnectionState.Error(t)
        }
    }

    companion object
}
