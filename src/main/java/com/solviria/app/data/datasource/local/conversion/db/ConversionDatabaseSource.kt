/*
 * Stores and reads AI conversation messages and their sessions through a database obtained from a
 * GuestDataMigrator, implementing ConversationDataSource. Every call looks up the database again
 * and fetches the DAO it needs. When the database is null, reads fall back to an empty list or
 * null and writes do nothing, with no error. Records can be queried by bookId or sessionId, with
 * paged variants, and their bookId can be moved to a new value. Writes and bookId reassignment log
 * and rethrow exceptions; the sessionId reads and the latest-session lookup log and swallow them;
 * the two bookId message reads have no handler.
 */
package com.solviria.app.data.datasource.local.conversion.db

import app.cache.db.AiConversationSessionDao
import app.cache.db.ConversationDao
import app.log.ReaderLogger
import com.solviria.data.db.entity.AiConversationSessionEntity
import com.solviria.data.db.entity.ConversationEntity
import com.solviria.data.db.manager.GuestDataMigrator
import com.solviria.data.model.conversation.ConversationMessageType
import com.solviria.data.model.conversation.ConversationVoteStatus

/**
 * 対話データソース
 *
 * bookIdをキーとして対話記録（ConversationEntity）を取得・管理する
 *
 */
class ConversionDatabaseSource(
    private val appDBManager: GuestDataMigrator
) : ConversationDataSource {
    /**
     * This is a getter, not a stored field: each access re-reads appDBManager.database, so a
     * database that appears or goes away later is picked up. It is null whenever the database is
     * null.
     */
    private val conversationDao: ConversationDao? get() = appDBManager.database?.getConversationDao()

    /**
     * bookIdに紐づく対話記録一覧を取得する
     *
     * @param bookId 対話セッションを特定するbookId
     * @return 対話記録一覧
     */
    override suspend fun getConversationsByBookId(bookId: String): List<ConversationEntity> {
        // The elvis yields an empty list when the DAO is null. There is no try here, so any DAO
        // exception reaches the caller, unlike the sessionId reads below.
        return conversationDao?.getByBookId(bookId) ?: return emptyList()
    }

    /**
     * DB に対話レコードを挿入する。
     * @param conversation 対話エンティティ
     */
    override suspend fun insertConversation(conversation: ConversationEntity) {
        // When the DAO is null the insert is skipped silently, so the caller cannot tell that the
        // row was not stored.
        conversationDao?.insert(conversation)
    }

    /**
     * 指定 bookId の対話一覧をページングで取得する。
     * @param bookId 書籍 ID
     * @param limit  取得件数上限
     * @param offset オフセット
     * @return 対話エンティティのリスト
     */
    override suspend fun getConversationsByBookIdPaged(bookId: String, limit: Int, offset: Int): List<ConversationEntity> {
        // limit and offset go to the DAO unchanged; with no DAO the result is an empty list, the
        // same as a page past the end.
        return conversationDao?.getPageByBookId(bookId, limit, offset) ?: return emptyList()
    }

    /**
     * 対話セッションの bookId を置き換える。
     * @param oldBookId 移行元 bookId
     * @param newBookId 移行先 bookId
     */
    override suspend fun reassignSessionsBookId(oldBookId: String, newBookId: String) {
        try {
            ReaderLogger.debug("ConversionDatabaseSource", "replaceBookIdsInConversationSession: oldBookId=$oldBookId, newBookId=$newBookId")
            // The session DAO is fetched per call rather than held in a field. With no database
            // the replace is skipped, yet the success line below is still logged; failures are
            // rethrown after logging so the caller sees them.
            val sessionDao: AiConversationSessionDao? = appDBManager.database?.getAiSessionDao()
            sessionDao?.replaceBookIds(oldBookId, newBookId)
            ReaderLogger.debug("ConversionDatabaseSource", "replaceBookIdsInConversationSession: success")
        } catch (e: Exception) {
            ReaderLogger.error("ConversionDatabaseSource", "replaceBookIdsInConversationSession: error=${e.message}", e)
            throw e
        }
    }

    /**
     * セッション内の全対話レコードを取得する。
     * @param sessionId セッション ID
     * @return 対話エンティティのリスト
     */
    override suspend fun getConversationsBySessionId(sessionId: String): List<ConversationEntity> {
        return try {
            ReaderLogger.debug("ConversionDatabaseSource", "getConversationsBySessionId: sessionId=$sessionId")
            // A null DAO and a real empty result both give an empty list, and the catch below also
            // returns one, so callers cannot tell a failure from a session with no messages.
            val conversations: List<ConversationEntity> = conversationDao?.getBySessionId(sessionId) ?: emptyList()
            ReaderLogger.debug("ConversionDatabaseSource", "getConversationsBySessionId: success, count=${conversations.size}")
            conversations
        } catch (e: Exception) {
            ReaderLogger.error("ConversionDatabaseSource", "getConversationsBySessionId: error=${e.message}", e)
            emptyList() // 一覧取得失敗時は空リストを返す
        }
    }

    /**
     * 指定 bookId の最新対話セッションを取得する。
     * @param bookId 書籍 ID
     * @return 最新セッションエンティティ、見つからなければ null
     */
    override suspend fun getLatestSessionByBookId(bookId: String): AiConversationSessionEntity? {
        return try {
            ReaderLogger.debug("ConversionDatabaseSource", "getLatestSessionByBookId: bookId=$bookId")
            val sessionDao: AiConversationSessionDao? = appDBManager.database?.getAiSessionDao()
            val sessions: List<AiConversationSessionEntity>? = sessionDao?.getByBookId(bookId)
            // The first element returned by getByBookId is taken as the latest, so the result
            // depends on the order that query returns. An empty or missing list gives null, the
            // same value the catch returns on failure.
            val latestSession: AiConversationSessionEntity? = sessions?.firstOrNull()
            ReaderLogger.debug("ConversionDatabaseSource", "getLatestSessionByBookId: success, latestSession=$latestSession")
            latestSession
        } catch (e: Exception) {
            ReaderLogger.error("ConversionDatabaseSource", "getLatestSessionByBookId: error=${e.message}", e)
            null // 取得失敗時は null を返す
        }
    }

    /**
     * 対話セッションを DB に挿入する。
     * @param session 対話セッションエンティティ
     */
    override suspend fun insertSession(session: AiConversationSessionEntity) {
        try {
            ReaderLogger.debug("ConversionDatabaseSource", "insertSession: session=$session")
            val sessionDao: AiConversationSessionDao? = appDBManager.database?.getAiSessionDao()
            sessionDao?.insert(session)
            // sessionDao is logged here, so a null in this line shows the insert was skipped
            // because the database was unavailable.
            ReaderLogger.debug("ConversionDatabaseSource", "insertSession: success sessionDao=$sessionDao")
        } catch (e: Exception) {
            ReaderLogger.error("ConversionDatabaseSource", "insertSession: error=${e.message}", e)
            throw e
        }
    }

    /**
     * セッション内の一部対話レコードを取得する（ページング）。
     * @param sessionId セッション ID
     * @param limit     取得件数
     * @param offset    オフセット
     * @return 対話エンティティのリスト
     */
    override suspend fun getConversationsBySessionIdPaged(sessionId: String, limit: Int, offset: Int): List<ConversationEntity> {
        return try {
            ReaderLogger.debug("ConversionDatabaseSource", "getConversationsBySessionIdWithPaging: sessionId=$sessionId, limit=$limit, offset=$offset")
            // This uses the same fallback as the unpaged version: a null DAO, or an exception
            // caught below, both return an empty list.
            val paged: List<ConversationEntity> = conversationDao?.getPageBySessionId(sessionId, limit, offset) ?: emptyList()
            ReaderLogger.debug("ConversionDatabaseSource", "getConversationsBySessionIdWithPaging: success, count=${paged.size}")
            paged
        } catch (e: Exception) {
            ReaderLogger.error("ConversionDatabaseSource", "getConversationsBySessionIdWithPaging: error=${e.message}", e)
            emptyList() // ページング取得失敗時は空リストを返す
        }
    }

    /**
     * 対話レコードの bookId を置き換える。
     * @param oldBookId 移行元 bookId
     * @param newBookId 移行先 bookId
     */
    override suspend fun reassignConversationsBookId(oldBookId: String, newBookId: String) {
        try {
            ReaderLogger.debug("ConversionDatabaseSource", "replaceBookIdsInConversation: oldBookId=$oldBookId, newBookId=$newBookId")
            // Only conversation rows are changed here. Session rows keep the old bookId unless
            // reassignSessionsBookId is also called.
            conversationDao?.replaceBookIds(oldBookId, newBookId)
            ReaderLogger.debug("ConversionDatabaseSource", "replaceBookIdsInConversation: success")
        } catch (e: Exception) {
            ReaderLogger.error("ConversionDatabaseSource", "replaceBookIdsInConversation: error=${e.message}", e)
            throw e
        }
    }

    /**
     * 対話レコードの本文と型を更新する。
     * @param messageId   メッセージ ID
     * @param content     更新後の本文テキスト
     * @param messageType 更新後のメッセージ種別
     */
    override suspend fun updateConversationContent(messageId: Long, content: String, messageType: ConversationMessageType) {
        try {
            // Only the content length is logged, not the text itself.
            ReaderLogger.debug("ConversionDatabaseSource", "updateConversationContent: messageId=$messageId, contentLength=${content.length}")
            // The message type is replaced together with the content in a single DAO call. A null
            // DAO skips the update without an error.
            conversationDao?.updateContent(messageId, content, messageType)
            ReaderLogger.debug("ConversionDatabaseSource", "updateConversationContent: success")
        } catch (e: Exception) {
            ReaderLogger.error("ConversionDatabaseSource", "updateConversationContent: error=${e.message}", e)
            throw e
        }
    }

    /**
     * 対話レコードの投票ステータスを更新する。
     * @param messageId  メッセージ ID
     * @param voteStatus 更新後の投票ステータス
     */
    override suspend fun updateConversationVoteStatus(messageId: Long, voteStatus: ConversationVoteStatus?) {
        try {
            ReaderLogger.debug("ConversionDatabaseSource", "updateConversationVoteStatus: messageId=$messageId, voteStatus=$voteStatus")
            // A null voteStatus is stored as ConversationVoteStatus.NONE, so passing null clears
            // an existing vote rather than leaving it unchanged. For example,
            // updateConversationVoteStatus(5, null) writes NONE for message 5.
            conversationDao?.updateVoteStatus(messageId, voteStatus ?: ConversationVoteStatus.NONE)
            ReaderLogger.debug("ConversionDatabaseSource", "updateConversationVoteStatus: success")
        } catch (e: Exception) {
            ReaderLogger.error("ConversionDatabaseSource", "updateConversationVoteStatus: error=${e.message}", e)
            throw e
        }
    }

    companion object
}
