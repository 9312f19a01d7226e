/*
 * Connects a local conversation store, a streaming AI chat endpoint and a remote vote API behind
 * one repository. A chat request goes out through sendAiConversation, which resets the state flow
 * and starts the shared SSE client. Events come back on one collector started in init, and
 * handleSseEvent sends answer text to conversationResponseFlow and end or error markers to
 * conversationStateFlow. Database reads return their failures as Result.Error, database writes log
 * and rethrow, and replaceBookIds runs in the background without being awaited. The SSE client is
 * shared by start, cancelAiConversation and onRelease, so cancelling stops whichever request is
 * running.
 */
package com.solviria.app.data.repository.conversion

import ai.chunk.StreamChunk
import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.core.network.sse.SseClient
import com.solviria.app.core.network.sse.SseEvent
import com.solviria.app.data.datasource.local.conversion.db.ConversationDataSource
import com.solviria.app.data.datasource.remote.aiconversation.AiConversationDataSource
import com.solviria.app.data.model.domain.conversation.AIConversationSession
import com.solviria.app.data.model.domain.conversation.Conversation
import com.solviria.app.data.model.dto.request.aiconversation.AiConversationRequest
import com.solviria.app.data.model.dto.request.aiconversation.ConversationVoteRequest
import com.solviria.app.data.model.dto.request.aiconversation.History
import com.solviria.app.data.model.mapper.toAiConversationSessionEntity
import com.solviria.app.data.model.mapper.toAIConversationSession
import com.solviria.app.data.model.mapper.toConversation
import com.solviria.app.data.model.mapper.toConversationEntity
import com.solviria.app.data.repository.conversion.enums.ConversationSseEventType
import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.data.model.conversation.ConversationVoteStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 对话仓库
 * 负责管理AI对话的数据获取，支持本地缓存和SSE流式响应
 */
class ConversationRepository(
    private val conversionDatabaseSource: ConversationDataSource,
    private val sseManager: SseClient,
    private val applicationScope: CoroutineScope,
    private val webUrl: String,
    private val aiConversationApiSource: AiConversationDataSource,
) : IConversationRepository {
    companion object {
        /**
         * Log tag shared by every log line of this class.
         */
        private const val TAG = "ConversionRepository"
    }
    
    // SSE流式响应流: every chunk in order (a StateFlow would keep only the latest and drop repeats)
    private val _conversationResponseFlow = MutableSharedFlow<String>(extraBufferCapacity = Int.MAX_VALUE)
    /**
     * Read-only view of the chunk stream. Replay is zero, so chunks emitted while nothing is
     * collecting are dropped. While collectors exist, the unbounded extra buffer lets tryEmit
     * succeed without suspending, so a slow collector does not lose chunks.
     */
    override val conversationResponseFlow: Flow<String> = _conversationResponseFlow.asSharedFlow()
    
    // 对话状态流
    private val _conversationStateFlow = MutableStateFlow<StreamChunk>(StreamChunk.UnknownChunk)
    /**
     * Consecutive equal values are not re-emitted by a StateFlow, and late collectors see only the
     * latest state, not the full history of states.
     */
    override val conversationStateFlow: StateFlow<StreamChunk> = _conversationStateFlow.asStateFlow()
    

    
    /**
     * The collector runs for the lifetime of applicationScope, not of this object, and handles
     * events one at a time in arrival order.
     */
    init {
        // 监听SSE事件
        applicationScope.launch {
            // Each repository instance adds its own collector to sseManager.events, so two
            // instances sharing one client would both react to every event.
            sseManager.events.collect { event ->
                handleSseEvent(event)
            }
        }
    }

    /**
     * 构建SSE请求
     */
    private fun buildRequest(request: AiConversationRequest): okhttp3.Request {
        // Plain string concatenation, so webUrl is expected without a trailing slash, otherwise
        // the path gets a double slash.
        val url = "$webUrl/api/reading/chats"

        // Starts empty so the body can still be built if serialization throws.
        var json = ""
        try {
            // An indent of "" produces compact single-line JSON.
            val adapter = com.solviria.app.core.utils.MoshiProvider.getMoshi().adapter(AiConversationRequest::class.java).indent("")
            json = adapter.toJson(request)
        } catch (e: Exception) {
            // After a failure only the stack trace is printed, and the request below is still
            // built with the empty json.
            e.printStackTrace()
        }

        // The body declares UTF-8, matching how toRequestBody encodes the Kotlin string.
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        
        // The Accept header asks the server for an event stream, which the SSE client then reads;
        // no-cache stops intermediaries from holding back the stream.
        return okhttp3.Request.Builder()
            .url(url)
            .post(body)
            .addHeader("Accept", "text/event-stream")
            .addHeader("Cache-Control", "no-cache")
            .build()
    }
    
    /**
     * 处理SSE事件
     */
    private fun handleSseEvent(event: SseEvent) {
        ReaderLogger.debug(TAG, "handleSseEvent: event=$event")
        // Event types that fromValue does not recognise fall into UNKNOWN and are ignored.
        when (ConversationSseEventType.fromValue(event.type)) {
            ConversationSseEventType.AI_ANSWER_CHUNK -> {
                // 对话内容片段
                if (event.data.isNotEmpty()) {
                    // Empty chunks are skipped. The boolean from tryEmit is not checked, since
                    // with an unbounded buffer it does not report a full buffer.
                    _conversationResponseFlow.tryEmit(event.data)
                }
            }
            ConversationSseEventType.END -> {
                // 对话结束
                ReaderLogger.debug(TAG, "Conversation ended")
                // Answer text and end state travel on separate flows, so the end marker does not
                // carry the accumulated answer.
                _conversationStateFlow.value = StreamChunk.EndChunk
            }
            ConversationSseEventType.ERROR -> {
                // 对话错误
                ReaderLogger.error(TAG, "Conversation error: ${event.data}")
                // The raw event data becomes the error payload, for example a data value of
                // "timeout" gives ERROR("timeout").
                _conversationStateFlow.value = StreamChunk.ERROR(event.data)
            }
            ConversationSseEventType.UNKNOWN -> {}
        }
    }
    
    /**
     * 取消AI对话流式请求
     */
    fun cancelAiConversation() {
        // Does the same cancel as onRelease; the init collector keeps running, so later requests
        // still reach the flows.
        ReaderLogger.info(TAG, "cancelAiConversation")
        // The state flow keeps its last value, so a cancelled stream can still show EndChunk or
        // ErrorChunk from an earlier request.
        sseManager.cancel()
    }

    override suspend fun getConversationCountByBookId(bookId: String): Result<Int> {
        return try {
            ReaderLogger.debug(TAG, "getConversationCountByBookId: bookId=$bookId")
            // The count is taken by loading every conversation for the book and reading the list
            // size, so no rows gives Success(0).
            val conversations = conversionDatabaseSource.getConversationsByBookId(bookId)
            val count = conversations.size
            ReaderLogger.debug(TAG, "getConversationCountByBookId: success, count=$count")
            Result.Success(count)
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "getConversationCountByBookId: error=${e.message}", e)
            Result.Error(e)
        }
    }

    override suspend fun getConversationsByBookId(bookId: String, page: Int, pageSize: Int): Result<List<Conversation>> {
        return try {
            ReaderLogger.debug(TAG, "getConversationsByBookId: bookId=$bookId, page=$page, pageSize=$pageSize")
            // Page numbers start at zero and become a row offset: page 2 with pageSize 20 asks for
            // 20 rows starting at row 40.
            val entities = conversionDatabaseSource.getConversationsByBookIdPaged(bookId, pageSize, page * pageSize)
            val conversations = entities.map {
                it.toConversation()
            }
            ReaderLogger.debug(TAG, "getConversationsByBookId: success, count=${conversations.size}")
            Result.Success(conversations)
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "getConversationsByBookId: error=${e.message}", e)
            Result.Error(e)
        }
    }

    override suspend fun getConversationsBySessionId(
        sessionId: String,
        page: Int,
        pageSize: Int
    ): Result<List<Conversation>> {
        return try {
            ReaderLogger.debug(TAG, "getConversationsBySessionId: sessionId=$sessionId, page=$page, pageSize=$pageSize")
            // Same zero-based paging as the book query, applied to one session.
            val entities = conversionDatabaseSource.getConversationsBySessionIdPaged(sessionId, pageSize, page * pageSize)
            val conversations = entities.map {
                it.toConversation()
            }
            ReaderLogger.debug(TAG, "getConversationsBySessionId: success, count=${conversations.size}")
            Result.Success(conversations)
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "getConversationsBySessionId: error=${e.message}", e)
            Result.Error(e)
        }
    }

    override suspend fun getConversationsBySessionId(sessionId: String): Result<List<Conversation>> {
        return try {
            ReaderLogger.debug(TAG, "getConversationsBySessionId: sessionId=$sessionId")
            // Loads the whole session with no limit, for callers that need the full history.
            val entities = conversionDatabaseSource.getConversationsBySessionId(sessionId)
            val conversations = entities.map {
                it.toConversation()
            }
            ReaderLogger.debug(TAG, "getConversationsBySessionId: success, count=${conversations.size}")
            Result.Success(conversations)
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "getConversationsBySessionId: error=${e.message}", e)
            Result.Error(e)
        }
    }

    override suspend fun getLatestSessionByBookId(bookId: String): Result<AIConversationSession?> {
        return try {
            ReaderLogger.debug(TAG, "getLatestSessionByBookId: bookId=$bookId")
            val conversationSessionEntities = conversionDatabaseSource.getLatestSessionByBookId(bookId)
            // A missing session maps to Success(null) rather than an error.
            val aiConversationSession = conversationSessionEntities?.let {
                it.toAIConversationSession()
            }

            ReaderLogger.debug(TAG, "getLatestSessionByBookId: success, session=$aiConversationSession")
            Result.Success(aiConversationSession)
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "getLatestSessionByBookId: error=${e.message}", e)
            Result.Error(e)
        }
    }
    



    /**
     * 插入单条对话记录
     * 
     * @param conversation 要插入的对话记录
     */
    override suspend fun insertOne(conversation: Conversation) {
        // Exceptions from the insert propagate to the caller without being logged here.
        conversionDatabaseSource.insertConversation(
            conversation.toConversationEntity()
        )
    }

    override suspend fun insertSession(session: AIConversationSession) {
        try {
            ReaderLogger.debug(TAG, "insertSession: session=$session")
            val sessionEntity = session.toAiConversationSessionEntity()
            conversionDatabaseSource.insertSession(sessionEntity)
            ReaderLogger.debug(TAG, "insertSession: success")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "insertSession: error=${e.message}", e)
            // Rethrows after logging, unlike the read methods, which turn failures into
            // Result.Error.
            throw e
        }
    }

    /**
     * 释放仓库资源，取消SSE连接
     */
    fun onRelease() {
        ReaderLogger.debug(TAG, "onRelease")
        // Stops only the current stream; the flows keep their last values.
        sseManager.cancel()
    }

    /**
     * 替换书籍ID的方法
     * 
     * 更新对话和会话数据中的书籍ID
     * 
     * @param oldBookId 旧的书籍ID
     * @param newBookId 新的书籍ID
     */
    override suspend fun replaceBookIds(
        oldBookId: String,
        newBookId: String
    ) {
        // The method returns before either update runs, so a read made right after it may still
        // see the old book id.
        ReaderLogger.debug(TAG, "replaceBookIds: oldBookId=$oldBookId, newBookId=$newBookId")
        
        // 在应用作用域中异步执行，不等待完成
        applicationScope.launch {
            // Both updates share one try, so if the conversation update throws, the session update
            // is skipped and the error is only logged.
            try {

                // 更新所有相关的对话数据
                conversionDatabaseSource.reassignConversationsBookId(oldBookId, newBookId)
                
                // 更新所有相关的会话数据
                conversionDatabaseSource.reassignSessionsBookId(oldBookId, newBookId)
                
            } catch (e: Exception) {
                ReaderLogger.error(TAG, "replaceBookIds: error=${e.message}", e)
            }
        }
    }

    /**
     * 发送AI对话请求，使用SSE流式响应
     *
     * @param question 用户问题
     * @param sessionId 会话ID
     * @param title 书籍标题
     * @param author 书籍作者
     * @param reference 引用内容（可选）
     * @param history 历史问答（可选）
     * @param md5 书籍MD5
     */
    override suspend fun sendAiConversation(
        question: String,
        sessionId: String,
        sequenceId: String,
        title: String,
        author: String,
        reference: String?,
        history: List<Map<String, String>>?,
        md5: String
    ) {
        // The question text is written to the info log in full.
        ReaderLogger.info(TAG, "sendAiConversationStream: question=$question")

        // 构建请求体
        val historyList = history?.map { qaMap ->
            History(
                question = qaMap["question"] ?: "",
                answer = qaMap["answer"] ?: "",
                reference = qaMap["reference"]
            )
        }

        // Builds the request body that buildRequest serialises to JSON.
        val request = AiConversationRequest(
            sessionId = sessionId,
            sequenceId = sequenceId,
            title = title,
            author = author,
            reference = reference,
            question = question,
            history = historyList,
            md5 = md5
        )
        
        // Resetting to UnknownChunk before starting means an EndChunk or ErrorChunk left over from
        // the previous request can't be read as the outcome of this one. The reset must happen
        // before start, or early events could be overwritten.
        _conversationStateFlow.value = StreamChunk.UnknownChunk
        
        // 启动SSE请求
        sseManager.start(buildRequest(request))
    }

    override suspend fun toggleVote(
        conversation: Conversation,
        voteStatus: Int
    ): Result<Any> {

        // Null session or sequence ids are sent as "", and the API result is returned unchanged.
        // The local vote status is stored separately through updateConversationVoteStatus.
        return aiConversationApiSource.toggleVote(
            ConversationVoteRequest(
                sessionId = conversation.sessionId ?: "",
                sequenceId = conversation.sequenceId ?: "",
                vote = voteStatus
            )
        )

    }

    /**
     * 根据消息ID更新对话内容
     * 
     * @param messageId 消息ID
     * @param content 新的内容
     */
    override suspend fun updateConversationContent(messageId: Long, content: String, messageType: ConversationMessageType) {
        try {
            // Logs only the content length, not the text.
            ReaderLogger.debug(TAG, "updateConversationContent: messageId=$messageId, contentLength=${content.length}")
            // The message type is written together with the new content in the same data source
            // call.
            conversionDatabaseSource.updateConversationContent(messageId, content, messageType)
            ReaderLogger.debug(TAG, "updateConversationContent: success")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "updateConversationContent: error=${e.message}", e)
            throw e
        }
    }

    /**
     * 根据消息ID更新对话投票状态
     *
     * @param messageId 消息ID
     * @param voteStatus 新的投票状态
     */
    override suspend fun updateConversationVoteStatus(
        messageId: Long,
        voteStatus: ConversationVoteStatus
    ) {
        try {
            ReaderLogger.debug(TAG, "updateConversationVoteStatus: messageId=$messageId, voteStatus=$voteStatus")
            // Writes the vote locally by message id, whatever toggleVote returned remotely; the
            // caller decides the order of the two calls.
            conversionDatabaseSource.updateConversationVoteStatus(messageId, voteStatus)
            ReaderLogger.debug(TAG, "updateConversationContent: success")
        } catch (e: Exception) {
            ReaderLogger.error(TAG, "updateConversationContent: error=${e.message}", e)
            throw e
        }
    }
}
