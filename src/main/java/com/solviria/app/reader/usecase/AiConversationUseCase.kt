/*
 * Runs the reader's AI chat dialog. It loads paged history for the current book's session, sends
 * questions through the conversation repository, and folds streamed answer text into one StateFlow
 * of ConversationDialogUiState plus a separate scroll-to-bottom event flow. Three collectors
 * started in init feed it: raw JSON responses, SSE connection states and stream chunk markers such
 * as end or error. The fields sessionId, sequenceId, streamBuffer and streamingMessageId are
 * shared by these paths, and onSendClick replaces sequenceId and clears the buffer before each
 * request. New messages, vote changes and streamed content are also written to the repository in
 * launched coroutines, while the RAG fields decide retry buttons and whether an md5 goes with a
 * request.
 */
package com.solviria.app.reader.usecase

import com.blankj.utilcode.util.ClipboardUtils
import com.blankj.utilcode.util.StringUtils
import com.blankj.utilcode.util.ToastUtils
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.sse.ConnectionState
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.reader.Reader
import com.solviria.app.reader.model.ReaderConversation
import com.solviria.app.reader.model.ReaderConversationStreamResponse
import com.solviria.app.reader.model.toUiState
import com.solviria.app.reader.page.uistate.aiconversation.MessageStatus
import com.solviria.app.resource.R
import ai.chunk.StreamChunk
import app.log.ReaderLogger
import app.model.ReaderAiConversationSession
import app.reader.service.ReaderBookRepository
import app.reader.service.ReaderConversationRepository
import conversation.uistate.ConversationDialogUiState
import conversation.uistate.ConversationItemUiState
import conversation.uistate.MessageContent
import rag.RagProgress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.UUID

/**
 * All collectors and repository writes are launched in the scope passed in, so cancelling that
 * scope stops the three init collectors and any pending writes.
 */
class AiConversationUseCase(private val viewModelScope: CoroutineScope) {

    companion object {
        private const val TAG = "AiConversationUseCase"
    }

    /**
     * Holds the whole dialog state; every change goes through update with copy, so collectors
     * receive a new state object rather than a mutated one.
     */
    private val _uiState = MutableStateFlow(ConversationDialogUiState())
    val uiState: StateFlow<ConversationDialogUiState> = _uiState

    /**
     * Starts with a forced, non-animated scroll request so the first render lands at the bottom;
     * later requests replace this value through updateScrollToBottomTrigger.
     */
    private val _scrollTrigger = MutableStateFlow(ScrollToBottomEvent(forceScroll = true, smooth = false))
    val scrollTrigger = _scrollTrigger.asStateFlow()

    /**
     * pageIndex is zero-based and only loadMoreConversations moves it forward; hasMorePages turns
     * false once a page comes back with fewer than pageSize rows; isLoadingMore stops overlapping
     * page loads.
     */
    private var pageIndex = 0
    private val pageSize = 10
    private var hasMorePages = true
    private var isLoadingMore = false

    /**
     * Captured once at construction: if Reader has no media controller at that moment, these stay
     * null and the matching init collector does nothing for this instance's lifetime.
     */
    private val conversationResponseFlow = getConversationRepository()?.conversationResponseFlow
    private val conversationStateFlow = getConversationRepository()?.conversationStateFlow
    /**
     * Null until loadHistoryConversations resolves a session or generateSessionId writes one as a
     * side effect; it is sent with requests and handed to the stream match check.
     */
    private var sessionId: String? = null
    /**
     * Accumulates every data piece of the current answer; the UI and the database receive the full
     * buffer text each time, not the single chunk.
     */
    private val streamBuffer = StringBuilder()
    /**
     * Id of the RECEIVE message being streamed; null means the next accepted chunk creates a new
     * message, and handleError uses it to choose between replacing and appending.
     */
    private var streamingMessageId: Long? = null
    /**
     * Identifies one question and its answer; generateSequenceId assigns this field itself as well
     * as returning the value.
     */
    private var sequenceId: String = generateSequenceId()
    /**
     * RAG state captured at send time and stamped onto the answer message that is created for that
     * question.
     */
    private var pendingRag: RagProgress = RagProgress.Completed
    /**
     * md5 from the latest send, reused by retryQuestion; set to null whenever RAG is unsupported.
     */
    private var curMdk: String? = null
    /**
     * Latest RAG switch state accepted by updateRagState; updateMessageStatus and the history
     * mapping read it to decide retry buttons.
     */
    private var curRagState: RagProgress = RagProgress.Completed
    private var isSupportRag: Boolean = true

    // 保存的输入框文本
    private var savedInputText: String = ""

    /**
     * Each flow gets its own coroutine, so a slow response handler doesn't hold up
     * connection-state or chunk-state handling; the three are not ordered against each other by
     * this code.
     */
    init {
        // Collect streaming responses
        viewModelScope.launch {
            conversationResponseFlow?.collect { response ->
                handleStreamingResponse(response)
            }
        }

        // Observe SSE connection state
        viewModelScope.launch {
            ReaderLogger.debug(TAG, "conversationCommunicator?.sseState?:${getConversationRepository()?.getSseEventFlow()}")
            getConversationRepository()?.getSseEventFlow()?.collect {
                handleSseState(it)
            }
        }

        // Observe conversation state
        viewModelScope.launch {
            conversationStateFlow?.collect { state ->
                handleConversationState(state)
            }
        }
    }

    /**
     * Both repository getters look up Reader's media controller on every call instead of caching
     * it; they return null when there is none, and callers then skip the work through the safe
     * call.
     */
    private fun getBookRepository(): ReaderBookRepository? = Reader.getMediaController()?.bookRepository

    private fun getConversationRepository(): ReaderConversationRepository? =
        Reader.getMediaController()?.conversationRepository

    // Load message history
    suspend fun loadHistoryConversations() {
        // Reset pagination state
        pageIndex = 0
        // Together with the reset of pageIndex, puts paging back on its first page, so the next
        // loadMoreConversations asks for page 1.
        hasMorePages = true
        isLoadingMore = false

        // Marks the dialog empty before anything loads; if there is no book id, the early return
        // below leaves isEmpty true while the previous conversation list stays in state.
        _uiState.update { state ->
            state.copy(
                isEmpty = true
            )
        }

        // The book-id return sits inside the try, and an exception from any repository call lands
        // in the catch, which keeps isEmpty true.
        try {
            // Get current book info
            val currentBookId = getBookRepository()?.getBookId() ?: return

            // Get or create session for current book
            var currentSession: ReaderAiConversationSession? = null

            // Query latest session for current book
            val latestSessionResult = getConversationRepository()?.getLatestSessionByBookId(currentBookId)
            // Anything other than Success, or a Success whose data is null, falls through to
            // creating a fresh session below.
            if (latestSessionResult is Result.Success) {
                currentSession = latestSessionResult.data

            }

            // If no session exists, create a new one
            if (currentSession == null) {

                // generateSessionId also writes the sessionId field as a side effect; the session
                // name embeds the current epoch-millis time.
                currentSession = ReaderAiConversationSession(
                    sessionId = generateSessionId(),
                    bookId = currentBookId,
                    sessionName = "会话 ${System.currentTimeMillis()}"
                )
                // The new session is used from here on whatever saveSession returns.
                getConversationRepository()?.saveSession(currentSession)
            }

            // Set sessionId
            sessionId = currentSession.sessionId

            // Load the latest 'pageSize' conversations for current session
            val latestConversationsResult =
                getConversationRepository()?.getConversationsBySessionId(
                    sessionId!!,
                    pageIndex,
                    pageSize
                )

            // A failed page query counts as an empty page, so hasMorePages turns false and the
            // dialog shows as empty. Example with pageSize 10: 10 rows keep hasMorePages true, 7
            // rows set it false. Each row then becomes a UI item built with the current
            // curRagState, whose like and dislike callbacks capture that row's ReaderConversation
            // and whose retry callback re-asks by its sequenceId.
            val latestConversations = if (latestConversationsResult is Result.Success) {
                latestConversationsResult.data
            } else {
                emptyList()
            }

            // Check if there are more pages
            hasMorePages = latestConversations.size >= pageSize

            // Map conversations to UI state items
            val itemsDiffered = latestConversations.map { conversation ->
                conversation.toUiState(
                    curRagState = curRagState,
                    onCopy = { content ->
                        copyText(content)
                    },
                    onLike = { vote ->
                        updateVoteStatus(conversation, nextVoteStatus(vote, ReaderConversation.VoteStatus.LIKE))
                    },
                    onDislike = { vote ->
                        updateVoteStatus(conversation, nextVoteStatus(vote, ReaderConversation.VoteStatus.DISLIKE))
                    },
                    onRetry = {
                        retryQuestion(conversation.sequenceId)
                    }
                )
            }

            // Update UI state with all items
            _uiState.update { state ->
                state.copy(
                    conversations = itemsDiffered,
                    isEmpty = itemsDiffered.isEmpty()
                )
            }

            // Scroll to bottom
            updateScrollToBottomTrigger(forceScroll = true, smooth = false)
            ReaderLogger.debug(
                TAG,
                "Loaded conversations for session: ${sessionId}, count: ${latestConversations.size}, hasMorePages: $hasMorePages"
            )
        } catch (e: Exception) {
            // On failure only isEmpty is set; whatever conversations were already in state are
            // kept.
            _uiState.update { state ->
                state.copy(
                    isEmpty = true
                )
            }
            ReaderLogger.error(TAG, "Failed to load conversations", e)
        }
    }

    // Load more message history
    suspend fun loadMoreConversations() {
        // Prevent duplicate loading
        if (isLoadingMore || !hasMorePages || sessionId == null) {
            // Returns when a page load is already running, the last page was short, or no session
            // has been resolved yet by loadHistoryConversations.
            return
        }

        // The flag and index are set before the suspending query, so a second call made during the
        // query is rejected by the guard above; the finally block clears the flag again.
        isLoadingMore = true
        pageIndex++

        try {
            // Load more conversations for current session
            val olderConversationsResult =
                getConversationRepository()?.getConversationsBySessionId(
                    sessionId!!,
                    pageIndex,
                    pageSize
                )

            // A non-Success result is not an exception: it counts as an empty page, leaving
            // pageIndex advanced and hasMorePages false.
            val olderConversations = if (olderConversationsResult is Result.Success) {
                olderConversationsResult.data
            } else {
                emptyList()
            }

            // Check if there are more pages
            hasMorePages = olderConversations.size >= pageSize

            // Older items are put in front of the current list; isEmpty and the scroll trigger are
            // left alone, and an empty page changes nothing in state.
            if (olderConversations.isNotEmpty()) {
                // Map older conversations to UI state items
                val olderItems = olderConversations.map { conversation ->
                    conversation.toUiState(
                        curRagState = curRagState,
                        onCopy = { content ->
                            copyText(content)
                        },
                        onLike = { vote ->
                            updateVoteStatus(conversation, nextVoteStatus(vote, ReaderConversation.VoteStatus.LIKE))
                        },
                        onDislike = { vote ->
                            updateVoteStatus(conversation, nextVoteStatus(vote, ReaderConversation.VoteStatus.DISLIKE))
                        },
                        onRetry = {
                            retryQuestion(conversation.sequenceId)
                        }
                    )
                }

                // Add older items to the beginning of the list
                _uiState.update { state ->
                    state.copy(
                        conversations = olderItems + state.conversations
                    )
                }

                ReaderLogger.debug(
                    TAG,
                    "Loaded more conversations for session: ${sessionId}, count: ${olderConversations.size}, hasMorePages: $hasMorePages"
                )
            }
        } catch (e: Exception) {
            // Stepping pageIndex back makes the next call ask for the same page again.
            ReaderLogger.error(TAG, "Failed to load more conversations", e)
            // Revert page index on failure
            pageIndex--
        } finally {
            isLoadingMore = false
        }
    }

    /**
     * Adds the question to the list at once, saves it, and starts the request; the answer comes
     * back later through conversationResponseFlow. Returns without doing anything when there is no
     * current book id. Order matters: the answer state is reset and a new sequenceId is made
     * before sending, and history is built before the new question is appended, so the question is
     * not part of its own history.
     */
    fun onSendClick(md5: String?,ragSwitchUiState: RagProgress, question: String, selectedText: String?) {
        val currentBookId = getBookRepository()?.getBookId() ?: return

        ReaderLogger.debug(TAG, "onSendClick: question='$question', selectedText='$selectedText',md5='$md5'")

        // This local shadows the curRagState field: it is the send-time switch state, forced to
        // Completed when RAG is unsupported, and it alone sets pendingRag and decides whether md5
        // is sent.
        val curRagState = if (!isSupportRag) RagProgress.Completed else ragSwitchUiState

        // Reset answer accumulation state/
        resetAnswerState()
        pendingRag = curRagState
        // Remembered so that retryQuestion can resend with the same md5.
        this.curMdk = if (!isSupportRag) null else md5

        // Generate new sequenceId for new conversation
        sequenceId = generateSequenceId()
        ReaderLogger.debug(TAG, "Generated new sequenceId: $sequenceId")

        ReaderLogger.debug(TAG, "current sessionId  $sessionId")
        // Report to CBAS
        AnalyticsUtil.trackClick(
            "rdify_ainvest_askAI_aiInputArea_sendQuestionBtn",
            mutableMapOf(
                "content" to question,
                "activityId" to sequenceId
            )
        )

        // Build latest 10 history QA pairs from paged list
        val latestHistoryData = buildHistory(10)
        // buildHistory reads the list newest to oldest, so the pairs come newest first, at most 10
        // of them.
        ReaderLogger.debug(TAG, "Latest history data: ${latestHistoryData.size} pairs")

        // Create user message and add to conversation
        val userMessageId = System.currentTimeMillis()
        // The id is the send time in epoch millis; updateVoteStatus and updateMessageStatus later
        // find the message by this id.
        val userMessage = ReaderConversation(
            id = userMessageId,
            bookId = currentBookId,
            sessionId = sessionId,
            sequenceId = sequenceId,
            content = question,
            messageType = ReaderConversation.MessageType.SEND,
            createdAt = System.currentTimeMillis(),
            reference = selectedText
        )

        appendConversation(userMessage)

        ReaderLogger.debug(
            TAG,
            "Added user message to conversation list with sessionId: $sessionId, sequenceId: $sequenceId"
        )

        Reader.readingStatManager.recordGuestQuestion(currentBookId, sequenceId)

        // Trigger scroll by forceful and smooth
        updateScrollToBottomTrigger(forceScroll = true, smooth = true)

        // Save user message to database
        viewModelScope.launch {
            // Fire-and-forget write: a failure is logged and the message stays visible in the UI.
            try {
                getConversationRepository()?.insertConversation(userMessage)
                ReaderLogger.debug(TAG, "User message saved to database: ${userMessage.id}")
            } catch (e: Exception) {
                ReaderLogger.error(TAG, "Failed to save user message to database", e)
            }
        }

        // Set isLoading to true when request starts
        _uiState.update { it.copy(receiving = true) }
        ReaderLogger.debug(TAG, "Set isLoading to true")

        // Get book info for request parameters
        val bookInfo = getBookRepository()?.observeReaderState()?.value
        // A missing reader state gives an empty title and author; the request is still sent.
        val bookTitle = bookInfo?.title ?: ""
        val author = bookInfo?.author ?: ""

        // Send AI conversation request
        viewModelScope.launch {
            ReaderLogger.debug(TAG, "Sending AI conversation request...")
            // If no session was loaded, generateSessionId supplies one and stores it in the field,
            // so later sends reuse it. md5 goes out only when the send-time state is Cancelled;
            // retryQuestion passes Cancelled, so a retry carries curMdk.
            getConversationRepository()?.sendAiConversation(
                question = question,
                sessionId = sessionId ?: generateSessionId(),
                sequenceId = sequenceId,
                title = bookTitle,
                author = author,
                reference = selectedText,
                history = latestHistoryData,
                md5 = if (curRagState is RagProgress.Cancelled) curMdk else null
            )
            ReaderLogger.debug(
                TAG,
                "AI conversation request sent with history: ${latestHistoryData.size} pairs"
            )
        }
    }

    /**
     * Replaces the current scroll event; callers pass forceScroll true for history loads, sends,
     * status changes and appended hint or placeholder items, and false for streamed text, new
     * answers and error text.
     */
    private fun updateScrollToBottomTrigger(forceScroll: Boolean = false, smooth: Boolean = true) {
        ReaderLogger.debug(TAG, "updateScrollToBottomTrigger: forceScroll=$forceScroll, smooth=$smooth")
        _scrollTrigger.value = ScrollToBottomEvent(forceScroll = forceScroll, smooth = smooth)
    }

    /**
     * Connecting adds a loading placeholder with id -1 and Connected removes it. Error and Timeout
     * mark the streaming message as ERROR, show a network-loss message, reset the answer and
     * remove the placeholder. Reconnecting, Completed and Idle only log, so receiving stays true
     * after Completed until handleConversationState sees EndChunk or ERROR.
     */
    private fun handleSseState(sseState: ConnectionState) {
        ReaderLogger.debug(TAG, "SSE state changed: $sseState")
        when (sseState) {
            is ConnectionState.Connecting -> {
                _uiState.update { it.copy(receiving = true) }
                _uiState.update { it.copy(connecting = true) }
                // 添加 loading 状态的 ConversationItemUiState（messageId = -1）
                addConnectingMessage()
                ReaderLogger.debug(TAG, "SSE connecting, set isLoading to true")
            }

            is ConnectionState.Error -> {
                // 找到最后一条 AI 消息的 ID 并更新为失败状态
                streamingMessageId?.let { messageId ->
                    updateMessageStatus(messageId, MessageStatus.ERROR, null)
                }
                val errorMsg = StringUtils.getString(R.string.str_network_connection_lost_please_check_and_try_again)
                // handleError must run before resetAnswerState, because it reads
                // streamingMessageId to decide whether to overwrite the streaming message or
                // append a new error message.
                handleError(errorMsg)
                resetAnswerState()
                _uiState.update { it.copy(receiving = false) }
                // 移除 loading 消息
                removeConnectingMessage()
                ReaderLogger.error(TAG, "SSE error: ${sseState.throwable?.message}", sseState.throwable)
            }

            is ConnectionState.Timeout -> {
                // 找到最后一条 AI 消息的 ID 并更新为失败状态
                streamingMessageId?.let { messageId ->
                    updateMessageStatus(messageId, MessageStatus.ERROR, null)
                }
                val errorMsg = StringUtils.getString(R.string.str_network_connection_lost_please_check_and_try_again)
                handleError(errorMsg)
                resetAnswerState()
                _uiState.update { it.copy(receiving = false) }
                // 移除 loading 消息
                removeConnectingMessage()
                ReaderLogger.error(TAG, "SSE timeout")
            }

            is ConnectionState.Reconnecting -> {
                ReaderLogger.debug(TAG, "SSE reconnecting, retry count: ${sseState.retryCount}")
            }

            is ConnectionState.Connected -> {
                ReaderLogger.debug(TAG, "SSE connected successfully")
                // connecting goes false here, but receiving stays true until the answer ends or
                // fails.
                _uiState.update { it.copy(connecting = false) }
                // 移除 loading 消息
                removeConnectingMessage()
            }

            is ConnectionState.Completed -> {
                ReaderLogger.debug(TAG, "SSE completed, set isLoading to false")
            }

            is ConnectionState.Idle -> {
                ReaderLogger.debug(TAG, "SSE idle")
            }
        }
    }

    /**
     * Each Connecting state appends another placeholder with id -1 at the end of the list; going
     * through addRagHintMessage also triggers a forced scroll.
     */
    private fun addConnectingMessage() {
        ReaderLogger.debug(TAG, "Adding connecting loading message")
        val connectingMessage = ConversationItemUiState(
            id = -1, // 使用特殊 ID 标识 loading 状态
            content = MessageContent(text = ""),
            type = ReaderConversation.MessageType.RECEIVE,
            createdAt = System.currentTimeMillis(),
            isLoading = true
        )

        addRagHintMessage(connectingMessage)

        ReaderLogger.debug(TAG, "Connecting loading message added")
    }

    /**
     * Removes every item whose id is -1; when there is none, the list content is unchanged.
     */
    private fun removeConnectingMessage() {
        ReaderLogger.debug(TAG, "Removing connecting loading message")
        _uiState.update { state ->
            val updatedConversations = state.conversations.filter { it.id != -1L }
            state.copy(conversations = updatedConversations)
        }
        ReaderLogger.debug(TAG, "Connecting loading message removed")
    }

    private fun copyText(content: String) {
        ClipboardUtils.copyText(content)
        ToastUtils.showShort(R.string.str_copied_suc)
    }

    /**
     * 根据当前态与期望态计算下一段态：
     * 如果期望与当前相同，则清空为 NONE；否则设置为期望。
     */
    private fun nextVoteStatus(
        current: ReaderConversation.VoteStatus,
        target: ReaderConversation.VoteStatus
    ): ReaderConversation.VoteStatus =
        if (current == target) ReaderConversation.VoteStatus.NONE else target

    /**
     * 更新指定消息的点赞/点踩状态，并持久化到数据库。
     */
    private fun updateVoteStatus(
        conversation: ReaderConversation,
        newVote: ReaderConversation.VoteStatus
    ) {
        // The UI item is found by id and changed first; the repository write is launched even when
        // no item matched. Example through nextVoteStatus: current LIKE plus a like tap gives
        // NONE, while current DISLIKE plus a like tap gives LIKE.
        _uiState.update { state ->
            val index = state.conversations.indexOfFirst { it.id == conversation.id }
            if (index != -1) {
                ReaderLogger.debug(TAG, "toggleVote at index: $index")
                val oldItem = state.conversations[index]
                val updatedItem = oldItem.copy(voteStatus = newVote)
                val updatedList = state.conversations.toMutableList()
                updatedList[index] = updatedItem
                state.copy(conversations = updatedList)
            } else {
                ReaderLogger.warn(TAG, "toggleVote Message not found with id: ${conversation.id}")
                state
            }
        }
        viewModelScope.launch {
            getConversationRepository()?.updateVoteStatus(conversation.id, newVote)
        }
    }

    /**
     * 重试指定 sequenceId 的提问：查找对应的发送消息并重新构造请求参数后重发。
     */
    private fun retryQuestion(sequenceId: String?) {
        // RAG 不支持时直接不做处理
        if (!isSupportRag) return
        // Returns when RAG is unsupported or the SEND item with this sequenceId isn't in the
        // loaded list; otherwise its text and reference are resent as a new question with a new
        // sequenceId, state Cancelled and the remembered curMdk, and the original exchange stays
        // in the list.
        val question = _uiState.value.conversations.find { it.sequenceId== sequenceId && it.type== ReaderConversation.MessageType.SEND} ?: return
        onSendClick(curMdk, RagProgress.Cancelled, question.content.text, question.reference)
    }

    /**
     * Each response string is parsed as JSON into ReaderConversationStreamResponse. Empty strings,
     * unparseable JSON, parse exceptions, mismatched context and empty data are dropped with a
     * log. The first accepted piece creates and saves a RECEIVE message and records its id; later
     * pieces rewrite that message with the whole buffer and save the full text again.
     */
    private fun handleStreamingResponse(response: String) {
        if (response.isNotEmpty()) {
            ReaderLogger.debug(
                TAG,
                "handleStreamingResponse: received response, length=${response.length}"
            )

            try {
                val streamResponse = MoshiProvider.fromJson<ReaderConversationStreamResponse>(
                    response
                )

                if (streamResponse != null) {
                    // matches is given the current sessionId and sequenceId, and a false result
                    // discards the response; onSendClick sets a new sequenceId before each
                    // request.
                    if (!streamResponse.matches(sessionId, sequenceId)) {
                        ReaderLogger.warn(
                            TAG,
                            "Stream response context mismatch. " +
                                    "Current sessionId: $sessionId, sequenceId: $sequenceId. " +
                                    "Response sessionId: ${streamResponse.sessionId}, sequenceId: ${streamResponse.sequenceId}. " +
                                    "Discarding response."
                        )
                        return
                    }

                    val content = streamResponse.data

                    if (content.isEmpty()) {
                        ReaderLogger.debug(
                            TAG,
                            "Empty content in stream response, skipping"
                        )
                        return
                    }

                    // Accumulate response
                    streamBuffer.append(content)

                    // Snapshot of the streaming id: null means this is the first non-empty piece
                    // of the answer.
                    val currentMessageId = streamingMessageId

                    if (currentMessageId == null) {
                        ReaderLogger.debug(
                            TAG,
                            "Creating new AI message for streaming response"
                        )
                        // The new message starts with just this first piece as content, which at
                        // this point equals the buffer.
                        val aiMessageId = System.currentTimeMillis()
                        val currentBookId = getBookRepository()?.getBookId() ?: ""
                        val aiMessage = ReaderConversation(
                            id = aiMessageId,
                            bookId = currentBookId,
                            sessionId = sessionId,
                            sequenceId = sequenceId,
                            content = content,
                            messageType = ReaderConversation.MessageType.RECEIVE,
                            createdAt = System.currentTimeMillis(),
                            ragState = pendingRag
                        )

                        appendConversation(aiMessage)

                        // Trigger scroll to bottom
                        updateScrollToBottomTrigger(forceScroll = false, smooth = true)

                        viewModelScope.launch {
                            try {
                                getConversationRepository()?.insertConversation(aiMessage)
                                ReaderLogger.debug(
                                    TAG,
                                    "AI message saved to database: ${aiMessage.id}"
                                )
                            } catch (e: Exception) {
                                ReaderLogger.error(
                                    TAG,
                                    "Failed to save AI message to database",
                                    e
                                )
                            }
                        }

                        // Recorded here so that the next accepted piece takes the update branch
                        // instead of creating another message.
                        streamingMessageId = aiMessage.id
                        ReaderLogger.debug(
                            TAG,
                            "New AI message created with id: $streamingMessageId"
                        )
                        // Marks the new message RECEIVING; with isComplete null the retry rule in
                        // updateMessageStatus gives false, so no retry button shows while
                        // streaming.
                        updateMessageStatus(aiMessage.id, MessageStatus.RECEIVING, null)
                    } else {
                        // Update existing AI message
                        ReaderLogger.debug(
                            TAG,
                            "Updating existing AI message id: $currentMessageId"
                        )
                        val updated = currentMessageId
                        // Only the last list item is touched, and only when its id is the
                        // streaming id. If another item was appended after it, for example a hint
                        // through addRagHintMessage, the UI keeps the old text for this piece
                        // while the database write below still happens.
                        _uiState.update { state ->
                            if (state.conversations.isNotEmpty()) {
                                val lastIndex = state.conversations.size - 1
                                val lastItem = state.conversations[lastIndex]
                                if (lastItem.id == updated) {
                                    ReaderLogger.debug(
                                        TAG,
                                        "Updating last message at index: $lastIndex"
                                    )
                                    // Update existing message content, other fields are kept
                                    val updatedContent =
                                        lastItem.content.copy(text = streamBuffer.toString())
                                    val updatedItem =
                                        lastItem.copy(content = updatedContent)
                                    // Create new list with update
                                    val updatedList =
                                        state.conversations.toMutableList()
                                    updatedList[lastIndex] = updatedItem
                                    // Trigger scroll to bottom
                                    updateScrollToBottomTrigger(
                                        forceScroll = false,
                                        smooth = true
                                    )
                                    state.copy(conversations = updatedList)
                                } else {
                                    ReaderLogger.warn(
                                        TAG,
                                        "Last message id (${lastItem.id}) doesn't match current message id ($updated)"
                                    )
                                    state
                                }
                            } else {
                                ReaderLogger.warn(
                                    TAG,
                                    "Conversation list is empty, cannot update last message"
                                )
                                state
                            }
                        }

                        // Persist updated content to database
                        viewModelScope.launch {
                            try {
                                // The buffer is read when the coroutine runs, so the stored text
                                // may already include pieces that arrived after this one.
                                val latestContent = streamBuffer.toString()
                                getConversationRepository()?.updateConversationContent(
                                    updated,
                                    latestContent,
                                    ReaderConversation.MessageType.RECEIVE
                                )
                                ReaderLogger.debug(
                                    TAG,
                                    "Updated AI message content in database: $updated, length: ${latestContent.length}"
                                )
                            } catch (e: Exception) {
                                ReaderLogger.error(
                                    TAG,
                                    "Failed to update AI message content in database",
                                    e
                                )
                            }
                        }
                    }
                } else {
                    ReaderLogger.warn(
                        TAG,
                        "Failed to parse stream response as JSON: $response"
                    )
                }
            } catch (e: Exception) {
                ReaderLogger.error(TAG, "Error parsing stream response", e)
            }
        } else {
            ReaderLogger.debug(
                TAG,
                "handleStreamingResponse: received empty response"
            )
        }
    }

    /**
     * 直接添加RAG提示消息到会话列表（从页面接收）
     */
    fun addRagHintMessage(conversationItemUiState: ConversationItemUiState) {
        // Appends the given item at the end without touching isEmpty and asks for a forced smooth
        // scroll; addConnectingMessage also goes through here for the -1 placeholder.
        ReaderLogger.debug(
            TAG,
            "addRagHintMessage conversationItemUiState=${conversationItemUiState}"
        )
        _uiState.update { state ->
            val updated = state.conversations + conversationItemUiState
            state.copy(
                conversations = updated
            )
        }
        // 触发滚动到底部
        updateScrollToBottomTrigger(forceScroll = true, smooth = true)
    }

    /**
     * 移除指定ID的RAG提示消息（从页面接收）
     */
    fun removeRagHintMessage(id: Long) {
        ReaderLogger.debug(TAG, "removeRagHintMessage id=$id")
        // Filters out every item with this id; when none match, the list content is unchanged.
        _uiState.update { state ->
            state.copy(
                conversations = state.conversations.filter { it.id != id }
            )
        }
    }

    /**
     * Clears the repository's conversations, removes the placeholder and resets the buffer and
     * streaming id. The partial answer stays in the list with its current status, because no
     * updateMessageStatus runs here. Since sequenceId is unchanged, a later matching piece would
     * start a new message instead of extending the old one.
     */
    fun onStopClick() {
        ReaderLogger.debug(TAG, "onStopClick")

        // Stop the SSE connection
        getConversationRepository()?.clearConversations()

        // Reset answer state
        removeConnectingMessage()
        resetAnswerState()

        // Set isLoading to false when user stops the stream
        _uiState.update { it.copy(receiving = false) }
        ReaderLogger.debug(TAG, "AI conversation stopped, set isLoading to false")
    }

    /**
     * EndChunk marks the streaming message SENT and finished, then resets the answer state; ERROR
     * marks it ERROR, shows an error text, resets and removes the placeholder; AnswerChunk and
     * UnknownChunk only log.
     */
    private fun handleConversationState(state: StreamChunk) {
        ReaderLogger.debug(TAG, "Conversation state changed: $state")
        when (state) {
            StreamChunk.AnswerChunk -> {
                ReaderLogger.debug(TAG, "Conversation state: AI_ANSWER_CHUNK")
            }

            StreamChunk.EndChunk -> {
                // With isComplete true, this is the call where updateMessageStatus can turn on a
                // retry button: RAG supported, curRagState Cancelled and the message created while
                // RAG was Loading.
                streamingMessageId?.let { messageId ->
                    updateMessageStatus(
                        messageId,
                        MessageStatus.SENT,
                        true
                    )
                }
                resetAnswerState()
                _uiState.update { it.copy(receiving = false) }
                ReaderLogger.debug(
                    TAG,
                    "Conversation ended normally, set isLoading to false"
                )
            }

            is StreamChunk.ERROR -> {
                streamingMessageId?.let { messageId ->
                    updateMessageStatus(
                        messageId,
                        MessageStatus.ERROR,
                        null
                    )
                }
                // When the error data's string form equals this specific code, the over-limit
                // string is shown; any other value, including null data, gets the generic
                // retry-later string.
                val errorMsg: String = if (state.data?.toString() == "100003") {
                    StringUtils.getString(R.string.str_over_limit)
                } else {
                    StringUtils.getString(R.string.str_something_went_wrong_please_try_again_later)
                }
                // As in the SSE error path, handleError runs while streamingMessageId is still
                // set, and the reset comes after it.
                handleError(errorMsg)
                resetAnswerState()
                _uiState.update { it.copy(receiving = false) }
                removeConnectingMessage()
                ReaderLogger.error(
                    TAG,
                    "Conversation error, set isLoading to false"
                )
            }

            StreamChunk.UnknownChunk -> {
                ReaderLogger.debug(TAG, "Conversation state: UNKNOWN")
            }
        }
    }

    /**
     * Only the streaming bookkeeping is cleared and the message list is left alone, so the next
     * accepted piece creates a new message.
     */
    private fun resetAnswerState() {
        streamBuffer.clear()
        streamingMessageId = null
        ReaderLogger.debug(TAG, "AI answer state reset")
    }

    /**
     * Finds the message by id anywhere in the list, unlike the streaming update, which checks only
     * the last item. It sets the content status, keeps isFinish unless isComplete is given, and
     * recomputes isShowRetry on every call. Example: RAG supported, curRagState Cancelled, message
     * ragState Loading and isComplete true gives true; the same message with isComplete null gives
     * false, clearing an earlier retry button.
     */
    private fun updateMessageStatus(
        messageId: Long,
        status: MessageStatus,
        isComplete: Boolean?
    ) {
        ReaderLogger.debug(
            TAG,
            "updateMessageStatus: messageId=$messageId, status=$status"
        )
        _uiState.update { state ->
            val index = state.conversations.indexOfFirst { it.id == messageId }
            if (index != -1) {
                ReaderLogger.debug(TAG, "Updating message at index: $index")
                val oldItem = state.conversations[index]
                val newContent = oldItem.content.copy(status = status)
                val newIsFinished = isComplete ?: oldItem.isFinish
                val newShowRetryButton = if (isSupportRag && isComplete == true &&
                    curRagState is RagProgress.Cancelled && oldItem.ragState is RagProgress.Loading) {
                    // RAG 不支持时不展示
                    true
                } else {
                    false
                }
                val updatedItem =
                    oldItem.copy(
                        content = newContent,
                        isShowRetry = newShowRetryButton,
                        isFinish = newIsFinished
                    )
                val updatedList = state.conversations.toMutableList()
                updatedList[index] = updatedItem
                state.copy(conversations = updatedList)
            } else {
                ReaderLogger.warn(
                    TAG,
                    "Message not found with id: $messageId"
                )
                state
            }
        }
        // Scroll to bottom immediately and smoothly when status changes
        updateScrollToBottomTrigger(forceScroll = true, smooth = true)
    }

    /**
     * Compares the state classes, not the values, so two instances of the same RagProgress subtype
     * count as no change. On a real change it stores the new state and sets isShowRetry on every
     * RECEIVE item whose own ragState is Loading: true for Cancelled, false otherwise. Example:
     * Loading to Cancelled shows retry on answers given while loading, and Cancelled to Completed
     * hides it again.
     */
    fun updateRagState(ragSwitchUiState: RagProgress) {
        var ragSwitchUiState = ragSwitchUiState
        if (!isSupportRag) {
            ragSwitchUiState = RagProgress.Completed
        }

        ReaderLogger.debug(
            TAG,
            "updateRagState curRagState=${curRagState},ragSwitchUiState=${ragSwitchUiState}"
        )
        if (curRagState::class == ragSwitchUiState::class) {
            // 没有切换
            ReaderLogger.debug(TAG, "updateRagState return")
            return
        }
        this.curRagState = ragSwitchUiState

        val showRetryButton = when (ragSwitchUiState) {
            is RagProgress.Cancelled -> true
            else -> false
        }

        _uiState.update { state ->
            val list = state.conversations.map { item ->
                when {
                    item.ragState is RagProgress.Loading
                        && item.type == ReaderConversation.MessageType.RECEIVE -> item.copy(
                        isShowRetry = showRetryButton
                    )
                    else -> item
                }
            }
            state.copy(conversations = list)

        }

    }

    /**
     * Turning support off sets both RAG states to Completed, drops the md5 and hides every retry
     * button; turning it on only sets the flag and leaves the RAG fields as they are.
     */
    fun setRagSupported(supported: Boolean) {
        isSupportRag = supported
        if (!isSupportRag) {
            // 收敛状态~
            this.pendingRag = RagProgress.Completed
            this.curRagState = RagProgress.Completed
            this.curMdk = null
            _uiState.update { state ->
                state.copy(
                    conversations = state.conversations.map { item ->
                        item.copy(isShowRetry = false)
                    }
                )
            }
        }
    }

    fun getHasMorePages(): Boolean = hasMorePages

    /**
     * Walks the current UI list from newest to oldest, pairing the newest RECEIVE item with the
     * nearest earlier SEND item. Example with the list Q1, A1, Q2, ERR, Q3 (newest last): Q3 and
     * Q2 are skipped because no answer is pending, the SYSTEM_ERROR item is ignored, and the
     * result is a single Q1/A1 pair. Q1, A1, Q2, A2 gives Q2/A2 first, then Q1/A1.
     */
    private fun buildHistory(count: Int): List<Map<String, String>> {

        val dd = _uiState.value.conversations

        // 获取消息列表快照
        val snapshot = dd

        if (snapshot.isEmpty()) {
            ReaderLogger.debug(TAG, "No conversations found for history")
            return emptyList()
        }

        val latestHistoryData = mutableListOf<Map<String, String>>()
        var currentQuestion: String? = null
        var currentReference: String? = null
        var currentAnswer: String? = null

        // Iterate from last to first (newest first)
        for (i in snapshot.indices.reversed()) {
            val item = snapshot[i]
            when (item.type) {
                ReaderConversation.MessageType.SEND -> {
                    // A question is taken only while an answer is pending, so an unanswered SEND,
                    // such as the one whose reply failed into a SYSTEM_ERROR item, is passed over.
                    if (currentQuestion == null && currentAnswer != null) {
                        currentQuestion = item.content.text
                        currentReference = item.reference
                        ReaderLogger.debug(
                            TAG,
                            "Found question: $currentQuestion, reference: $currentReference"
                        )
                    }
                }

                ReaderConversation.MessageType.RECEIVE -> {
                    // Only the newest RECEIVE before a question is kept, so Q1, A1a, A1b pairs Q1
                    // with A1b. The -1 placeholder is typed RECEIVE, so when present its empty
                    // text can become an answer.
                    if (currentAnswer == null) {
                        currentAnswer = item.content.text
                        ReaderLogger.debug(TAG, "Found answer: $currentAnswer")
                    }
                }

                else -> {}
            }

            // When we have both question and answer, add to history
            if (currentQuestion != null && currentAnswer != null) {
                val questionAnswer =
                    mutableMapOf(
                        "question" to currentQuestion,
                        "answer" to currentAnswer
                    )
                // Add reference if available
                if (!currentReference.isNullOrEmpty()) {
                    // The reference key is added only when non-empty, so each map holds two or
                    // three entries.
                    questionAnswer["reference"] = currentReference
                }
                latestHistoryData.add(questionAnswer)
                ReaderLogger.debug(
                    TAG,
                    "Added question-answer pair to history with reference: $currentReference"
                )
                // Reset for next pair
                currentQuestion = null
                currentAnswer = null
                currentReference = null

                // Check if we have enough pairs
                if (latestHistoryData.size >= count) {
                    // Stops as soon as count pairs are collected; with count 10 at most ten maps
                    // are returned.
                    break
                }
            }
        }

        ReaderLogger.debug(
            TAG,
            "Collected ${latestHistoryData.size} question-answer pairs from history"
        )
        return latestHistoryData.toList()
    }

    /**
     * 保存输入框文本
     */
    fun saveInputText(text: String) {
        // Kept in memory in this instance; nothing here persists it.
        savedInputText = text
        ReaderLogger.debug(TAG, "Saved input text: $text")
    }

    /**
     * 获取保存的输入框文本
     */
    fun getSavedInputText(): String {
        ReaderLogger.debug(TAG, "Retrieved saved input text: $savedInputText")
        return savedInputText
    }

    /**
     * 清除保存的输入框文本
     */
    fun clearSavedInput() {
        savedInputText = ""
        ReaderLogger.debug(TAG, "Cleared saved input text")
    }

    /**
     * With no streaming message, appends and saves a new SYSTEM_ERROR message and marks it ERROR.
     * While streaming, it replaces the last item's text with the error and retypes it
     * SYSTEM_ERROR, provided that item is the streaming message, and then writes the same text and
     * type to the repository whether or not the UI item matched. In that case the partial answer
     * text is replaced in both places.
     */
    private fun handleError(errorMsg: String) {
        val messageId = streamingMessageId
        if (messageId == null) {
            // 没有正在流式更新的消息，创建一个新消息来显示错误
            ReaderLogger.debug(
                TAG,
                "handleError: Creating new AI message for error msg"
            )
            val aiMessageId = System.currentTimeMillis()
            val currentBookId = getBookRepository()?.getBookId() ?: ""

            val aiMessage = ReaderConversation(
                id = aiMessageId,
                bookId = currentBookId,
                sessionId = sessionId,
                sequenceId = sequenceId,
                content = errorMsg,
                messageType = ReaderConversation.MessageType.SYSTEM_ERROR,
                createdAt = System.currentTimeMillis(),
            )

            // 添加到会话列表
            appendConversation(aiMessage)

            // 触发滚动到底部
            updateScrollToBottomTrigger(forceScroll = false, smooth = true)

            // 保存到数据库
            viewModelScope.launch {
                try {
                    getConversationRepository()?.insertConversation(aiMessage)
                    ReaderLogger.debug(
                        TAG,
                        "handleError: AI message saved to database: ${aiMessage.id}"
                    )
                } catch (e: Exception) {
                    ReaderLogger.error(
                        TAG,
                        "handleError: Failed to save AI message to database",
                        e
                    )
                }
            }

            // isComplete is null here, so isFinish keeps the value it got from toUiState and no
            // retry button is set.
            updateMessageStatus(aiMessage.id, MessageStatus.ERROR, null)

        } else {
            // 流式响应正在进行中，更新最后一条消息
            ReaderLogger.debug(
                TAG,
                "handleError: Updating existing AI message id: $messageId"
            )
            val updated = messageId
            _uiState.update { state ->
                if (state.conversations.isNotEmpty()) {
                    val lastIndex = state.conversations.size - 1
                    val lastItem = state.conversations[lastIndex]
                    if (lastItem.id == updated) {
                        ReaderLogger.debug(
                            TAG,
                            "handleError: Updating last message at index: $lastIndex"
                        )
                        // 更新最后一条消息的内容
                        val updatedContent = lastItem.content.copy(text = errorMsg)
                        val updatedItem = lastItem.copy(
                            content = updatedContent,
                            type = ReaderConversation.MessageType.SYSTEM_ERROR
                        )
                        // 创建新列表并更新
                        val updatedList = state.conversations.toMutableList()
                        updatedList[lastIndex] = updatedItem
                        // 触发滚动到底部
                        updateScrollToBottomTrigger(forceScroll = false, smooth = true)
                        state.copy(conversations = updatedList)
                    } else {
                        ReaderLogger.warn(
                            TAG,
                            "handleError: Last message id (${lastItem.id}) doesn't match current message id ($updated)"
                        )
                        state
                    }
                } else {
                    ReaderLogger.warn(
                        TAG,
                        "handleError: Conversation list is empty, cannot update last message"
                    )
                    state
                }
            }

            // 更新到数据库
            viewModelScope.launch {
                getConversationRepository()?.updateConversationContent(updated, errorMsg, ReaderConversation.MessageType.SYSTEM_ERROR)
            }
        }
    }

    /**
     * Besides returning a random UUID, it overwrites the sessionId field, so any call changes the
     * session used by later sends and by the stream match check.
     */
    private fun generateSessionId(): String {
        val sessionId = UUID.randomUUID().toString()
        this.sessionId = sessionId
        ReaderLogger.debug(TAG, "generateSessionId")
        return sessionId
    }

    /**
     * Overwrites the sequenceId field as well, so responses tagged with the previous sequenceId
     * stop matching from this point on.
     */
    private fun generateSequenceId(): String {
        val sequenceId = UUID.randomUUID().toString()
        ReaderLogger.debug(TAG, "generateSequenceId")
        this.sequenceId = sequenceId
        return sequenceId
    }

    /**
     * Unlike the history mapping, no curRagState is passed to toUiState here. The item is appended
     * at the end, and isEmpty is recomputed, which is false after any append; the callbacks
     * capture this ReaderConversation, so votes are matched by its id.
     */
    private fun appendConversation(aiMessage: ReaderConversation) {
        _uiState.update { state ->
            val item: ConversationItemUiState = aiMessage.toUiState(
                onCopy = { content -> copyText(content) },
                onLike = { vote ->
                    updateVoteStatus(aiMessage, nextVoteStatus(vote, ReaderConversation.VoteStatus.LIKE))
                },
                onDislike = { vote ->
                    updateVoteStatus(aiMessage, nextVoteStatus(vote, ReaderConversation.VoteStatus.DISLIKE))
                },
                onRetry = { retryQuestion(aiMessage.sequenceId) }
            )
            val updated = state.conversations + item
            state.copy(
                conversations = updated,
                isEmpty = updated.isEmpty()
            )
        }
    }
}
