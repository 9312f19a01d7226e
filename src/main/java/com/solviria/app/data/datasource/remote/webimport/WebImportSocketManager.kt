/*
 * Keeps one OkHttp WebSocket to the web import endpoint, turns each incoming JSON text into a
 * WebImportSocketEvent on a shared flow, and serialises each send call into a JSON message.
 * Connection progress appears on a state flow as Connecting, Connected, Reconnecting with the
 * attempt number, Error or Idle. socketRef holds the current socket, and listener callbacks act
 * only while it still points at their own socket. Mutable fields are guarded by the instance lock,
 * which connect, close, the listener callbacks and the retry coroutine all take.
 */
package com.solviria.app.data.datasource.remote.webimport

import app.log.ReaderLogger
import com.solviria.app.core.utils.createSharedFlow
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.core.utils.UuidUtils
import com.solviria.app.data.model.domain.webimport.WebImportClientEventType
import com.solviria.app.data.model.domain.webimport.WebImportServerEventType
import com.solviria.app.data.model.domain.webimport.WebImportSocketEvent
import com.solviria.app.data.model.domain.webimport.WebImportSocketState
import com.solviria.app.data.model.domain.webimport.WebImportType
import com.solviria.app.data.model.dto.webimport.WebImportClientMessageDTO
import com.solviria.app.data.model.dto.webimport.WebImportPayloadDTO
import com.solviria.app.data.model.dto.webimport.WebImportSocketMessageDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.lang.reflect.ParameterizedType
import java.util.concurrent.atomic.AtomicReference

class WebImportSocketManager(
    private val client: OkHttpClient,
    private val webUrl: String,
    private val coroutineScope: CoroutineScope,
    private val maxRetries: Int = 3,
) : WebImportSocketClient {

    /**
     * This is the pending delayed reconnect. Connect, close and each new retry cancel it, so at
     * most one is scheduled.
     */
    private var reconnectJob: Job? = null
    /**
     * Counts attempts since the last successful open. Connect and onOpen reset it, so a socket
     * that opens and later drops gets maxRetries fresh attempts.
     */
    private var retryCount = 0
    /**
     * Close sets this flag and connect clears it. While it is set, the callbacks and the pending
     * retry coroutine do nothing.
     */
    private var closed = false
    /**
     * Every retry reuses this request, so reconnects go to the URL built by the last connect.
     */
    private var lastRequest: Request? = null
    private val socketRef = AtomicReference<WebSocket>()

    private val mutableEvents = createSharedFlow<WebImportSocketEvent>(extraBufferCapacity = 64)
    override val events = mutableEvents.asSharedFlow()

    private val mutableState = MutableStateFlow<WebImportSocketState>(WebImportSocketState.Idle)
    override val state = mutableState.asStateFlow()

    @Synchronized
    override fun connect() {
        // The old socket's reference is cleared before it is cancelled, so its later onFailure or
        // onClosed fails the compareAndSet and starts no retry.
        closeSocket(cancel = true)
        reconnectJob?.cancel()
        reconnectJob = null
        closed = false
        retryCount = 0
        mutableState.value = WebImportSocketState.Connecting

        val url = buildSocketUrl()
        val request = Request.Builder().url(url).build()
        lastRequest = request

        connectWithRequest(request)
    }

    @Synchronized
    override fun close() {
        closed = true
        reconnectJob?.cancel()
        reconnectJob = null
        // This is a graceful close with normal code 1000, unlike connect, which cancels. The
        // reference is cleared first, so the resulting onClosed does not reconnect.
        closeSocket(cancel = false)
        lastRequest = null
        mutableState.value = WebImportSocketState.Idle
    }

    private fun buildSocketUrl(): String {
        val baseUrl = webUrl.trimEnd('/')
        val wsBase = when {
            baseUrl.startsWith("https://") -> baseUrl.replace("https://", "wss://")
            baseUrl.startsWith("http://") -> baseUrl.replace("http://", "ws://")
            else -> "wss://$baseUrl"
        }
        return "$wsBase/api/imports/web/ws"
    }

    private fun connectWithRequest(request: Request) {
        // A new listener is made for each socket, and each callback compares the socket it
        // receives with socketRef so that events from replaced sockets are ignored.
        val listener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                ReaderLogger.debug(TAG, "onOpen")
                synchronized(this@WebImportSocketManager) {
                    // A socket replaced or closed while opening is no longer the current one.
                    if (socketRef.get() !== webSocket) return
                    retryCount = 0
                    mutableState.value = WebImportSocketState.Connected
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                ReaderLogger.debug(TAG, "onMessage: $text")
                val serverMsg = try {
                    val moshi = MoshiProvider.getMoshi()
                    // Resolve the generic DTO type from an anonymous type token subclass
                    val type = (object : MoshiProvider.TypeToken<WebImportSocketMessageDTO>() {}.javaClass.genericSuperclass as ParameterizedType)
                        .actualTypeArguments.first()!!
                    moshi.adapter<WebImportSocketMessageDTO>(type).fromJson(text)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }

                // A message that fails to parse, or parses to null, is logged and dropped, and no
                // event is emitted.
                if (serverMsg == null) {
                    ReaderLogger.error(TAG, "onMessage: parse failed")
                    return
                }

                val eventName = serverMsg.eventName()
                val event = WebImportSocketEvent(
                    type = WebImportServerEventType.fromValue(eventName),
                    rawType = eventName,
                    payload = serverMsg.mergedPayload(),
                )
                // The event is emitted from a coroutine so that the OkHttp listener thread never
                // suspends on slow collectors.
                coroutineScope.launch {
                    mutableEvents.emit(event)
                }
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                ReaderLogger.debug(TAG, "onClosed: code=$code, reason=$reason")
                // Clears the reference only if it still points at this socket, so a late close
                // from an old socket cannot drop a newer one set by a later connect.
                synchronized(this@WebImportSocketManager) {
                    if (socketRef.compareAndSet(webSocket, null) && !closed) {
                        // A close from the server is treated as a retryable drop with no cause.
                        tryReconnect(null)
                    }
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                ReaderLogger.error(TAG, "onFailure: ${t.message}")
                // A failed connect or a dropped socket goes through the retry path as a close
                // does; once the retries are used up the state becomes Error.
                synchronized(this@WebImportSocketManager) {
                    if (socketRef.compareAndSet(webSocket, null) && !closed) {
                        tryReconnect(t)
                    }
                }
            }
        }

        // newWebSocket returns at once and connects in the background. Both callers hold the lock
        // here, so a callback that arrives early waits until the reference is set.
        socketRef.set(client.newWebSocket(request, listener))
    }

    /**
     * This runs with the lock held. With maxRetries 3, the first failure waits 2000 ms, the second
     * 4000 ms and the third 8000 ms. A fourth failure finds retryCount 3 >= 3 and sets Error with
     * that failure's throwable. With a larger maxRetries, later attempts also wait 8000 ms.
     */
    private fun tryReconnect(throwable: Throwable?) {
        // Without a stored request there is nothing to retry, so the state goes straight to Error.
        val request = lastRequest ?: run {
            mutableState.value = WebImportSocketState.Error(throwable)
            return
        }

        if (retryCount >= maxRetries) {
            mutableState.value = WebImportSocketState.Error(throwable)
            return
        }

        retryCount += 1
        mutableState.value = WebImportSocketState.Reconnecting(retryCount)

        val delayMillis = when (retryCount) {
            1 -> 2000L
            2 -> 4000L
            else -> 8000L
        }

        reconnectJob?.cancel()
        reconnectJob = coroutineScope.launch {
            delay(delayMillis)
            // The checks are repeated under the lock because close or connect may run during the
            // delay. isActive catches a cancel that arrived while the coroutine was waiting for
            // the lock.
            synchronized(this@WebImportSocketManager) {
                if (!closed && isActive) {
                    connectWithRequest(request)
                }
            }
        }
    }

    /**
     * This method is not synchronized. It reads the current socket only through the atomic
     * reference.
     */
    override fun send(
        event: WebImportClientEventType,
        clientType: String?,
        importType: WebImportType?,
        sessionId: String?,
        sessionToken: String?,
        transferId: String?,
        tempFileId: String?,
    ) {
        // Each message gets a new requestId. Payload fields that were not passed stay null, and
        // importType is sent by its name.
        val message = WebImportClientMessageDTO(
            event = event.value,
            requestId = UuidUtils.generateUuid(),
            payload = WebImportPayloadDTO(
                importType = importType?.name,
                sessionId = sessionId,
                sessionToken = sessionToken,
                clientType = clientType,
                transferId = transferId,
                tempFileId = tempFileId,
            ),
        )

        val json = try {
            val moshi = MoshiProvider.getMoshi()
            // Resolve the generic DTO type from an anonymous type token subclass
            val type = (object : MoshiProvider.TypeToken<WebImportClientMessageDTO>() {}.javaClass.genericSuperclass as ParameterizedType)
                .actualTypeArguments.first()!!
            moshi.adapter<WebImportClientMessageDTO>(type).indent("").toJson(message)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }

        // A serialisation failure produces the empty string, which is logged and stops the send.
        if (json.isEmpty()) {
            ReaderLogger.error(TAG, "send: json is empty, event=${event.value}")
            return
        }
        ReaderLogger.debug(TAG, "send: $json")
        // With no socket the message is dropped without notice; a socket that is still opening
        // holds it until it opens.
        socketRef.get()?.send(json)
    }

    private fun closeSocket(cancel: Boolean) {
        // getAndSet clears the reference before the socket is shut, which makes this socket's own
        // callbacks ignore it. With no current socket, the method does nothing.
        val current = socketRef.getAndSet(null) ?: return
        if (cancel) {
            current.cancel()
        } else {
            current.close(1000, "client close")
        }
    }

    companion object {
        private const val TAG = "WebImportSocketManager"
    }
}
