/*
 * Keeps each book's bookmarks in a local database, publishes each book's list through its own
 * shared flow, and syncs with a remote service through a sync handler. Local edits are written
 * first and tagged with a sync state: pending create, pending delete or synced. A sync run for one
 * book pulls remote records page by page from the stored sync id and merges them, then pushes
 * pending creates and deletes, then re-emits the list. Starting a run for a book cancels that
 * book's previous run, and every run is cancelled when the database flow emits. Each of the two
 * maps is locked on itself.
 */
package com.solviria.app.data.repository.bookmark

import com.solviria.app.core.model.Result
import com.solviria.app.core.utils.createSharedFlow
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.datasource.local.bookmark.db.BookmarkDataSource
import com.solviria.app.data.model.domain.bookmark.Bookmark
import com.solviria.app.data.model.domain.bookmark.BookmarkSyncState
import com.solviria.app.data.model.dto.request.bookmark.BookmarkPayloadDTO
import com.solviria.app.data.model.mapper.toBookmark
import com.solviria.app.data.model.mapper.toBookmarkEntity
import com.solviria.app.data.repository.book.IBookRepository
import com.solviria.app.data.repository.bookmark.handler.sync.BookmarkSyncHandler
import com.solviria.app.moduleaccessor.reader.ReaderModuleAccessor
import com.solviria.app.reader.model.bookmark.BookmarkLocationResolver
import com.solviria.app.reader.model.bookmark.ReaderBookmarkType
import com.solviria.data.db.entity.BookmarkEntity
import com.solviria.data.db.manager.GuestDataMigrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import org.readium.r2.shared.publication.Publication
import app.preference.PreferenceProvider
import java.lang.reflect.ParameterizedType
import java.util.UUID

/**
 * 书签仓储实现。
 */
class BookmarkRepository(
    private val applicationScope: CoroutineScope,
    private val bookmarkDatabaseSource: BookmarkDataSource,
    private val preferenceProvider: PreferenceProvider,
    private val appDBManager: GuestDataMigrator,
    private val bookRepository: IBookRepository,
    private val bookmarkSyncHandler: BookmarkSyncHandler
) : IBookmarkRepository {

    /**
     * Flows are created on demand by both getBookmarkListFlow and emitBookmarks and are never
     * removed, so a subscriber and an emitter get the same flow whichever runs first.
     */
    private val bookmarkFlowsByBookId = mutableMapOf<String, MutableSharedFlow<List<Bookmark>>>()
    /**
     * Holds the latest sync job per book id; it is read and written only inside synchronized on
     * this map.
     */
    private val syncBookmarksByBookIdJobs = mutableMapOf<String, Job>()

    init {
        // 数据库实例每次变化时取消全部同步任务。
        applicationScope.launch {
            // Every value from the database flow cancels all running sync jobs, including the
            // first value it delivers.
            appDBManager.databaseFlow.collectLatest {
                cancelSyncBookmarksByBookIdJobs()
            }
        }
    }

    private fun cancelSyncBookmarksByBookIdJobs() {
        // Cancel and clear run under one lock, so syncBookmarksInternal cannot register a job in
        // between; cancelled jobs then find no entry in their finally block and leave the map
        // alone.
        synchronized(syncBookmarksByBookIdJobs) {
            syncBookmarksByBookIdJobs.values.forEach(Job::cancel)
            syncBookmarksByBookIdJobs.clear()
        }
    }

    /**
     * The lock covers only the map lookup; emit suspends, and a suspension point is not allowed
     * inside a synchronized block.
     */
    private suspend fun emitBookmarks(bookId: String) {
        val bookmarks = bookmarkDatabaseSource.getBookmarksByBookId(bookId)
            .map(BookmarkEntity::toBookmark)
        synchronized(bookmarkFlowsByBookId) {
            bookmarkFlowsByBookId.getOrPut(bookId) {
                createSharedFlow()
            }
        }.emit(bookmarks)
    }

    /**
     * 按需加载当前书籍的发布对象，仅在 TXT 远程书签回放时复用。
     */
    private suspend fun getTxtBookmarkPublication(bookId: String): Publication? {
        // An unknown book gives null, and TXT records are then merged without chapter index or
        // chapter offset.
        val book = bookRepository.getBookById(bookId) ?: return null
        return ReaderModuleAccessor.getPublication(book.localFilePath)
    }

    /**
     * mergeRemoteRecord 负责合并远程书签记录
     *
     * DELETE 操作删除本地记录
     * 其余操作在本地记录不处于待删除状态时写入本地
     */
    private suspend fun mergeRemoteRecord(
        bookId: String,
        bookType: String,
        operation: String,
        clientOperationTime: Long,
        payload: BookmarkPayloadDTO,
        txtPublication: Publication?
    ) {
        val normalizedBookType = bookType.lowercase()
        val localEntity = bookmarkDatabaseSource.getBookmarkById(payload.id)
        // A remote DELETE removes the local row whatever its sync state, including a row still
        // pending create.
        if (operation == "DELETE") {
            bookmarkDatabaseSource.deleteBookmark(payload.id)
            return
        }

        // A local pending delete wins over a remote create or update, so the user's deletion
        // survives until the push step sends it.
        if (localEntity != null &&
            BookmarkSyncState.fromValue(localEntity.syncState) == BookmarkSyncState.PENDING_DELETE
        ) {
            return
        }

        val locator = payload.locator
        val locatorPayload = locator?.value
        // Non-delete records need both a locator and its value; records without them are logged
        // and dropped.
        if (locator == null || locatorPayload == null) {
            ReaderLogger.error(
                TAG,
                "mergeRemoteRecord: skip non-delete record because locator is empty, id=${payload.id}, operation=$operation"
            )
            return
        }

        // The page comes from the payload, else from the fallback text after "page:"; for example
        // "page:12" gives 12, while "chapter 3" has no such prefix, gives an empty string and so
        // null.
        val legacyPage = locatorPayload.page
            ?: locator.fallback?.content?.substringAfter("page:", "")?.toIntOrNull()
        val fallbackContent = locator.fallback?.content
        // The type is lowered before this compare, while the length rule below compares the raw
        // type with "txt" ignoring case.
        val txtDetail = if (normalizedBookType == ReaderBookmarkType.TXT.value) {
            resolveTxtBookmarkLocation(
                publication = txtPublication,
                charIndex = locatorPayload.charIndex,
                fallbackContent = fallbackContent,
                fallbackContentBefore = locator.fallback?.contentBefore,
                fallbackContentAfter = locator.fallback?.contentAfter
            )
        } else {
            null
        }
        // An explicit length wins; for TXT the fallback text length is used instead, so content
        // "hello" gives length 5.
        val length = locatorPayload.length
            ?: if (bookType.equals("txt", ignoreCase = true)) {
                fallbackContent?.length
            } else {
                null
            }

        // The merged row is marked SYNCED with the remote client operation time, since it mirrors
        // server state.
        bookmarkDatabaseSource.saveBookmark(
            Bookmark(
                id = payload.id,
                bookId = bookId,
                bookType = normalizedBookType,
                chapter = payload.chapter.orEmpty(),
                cfi = locatorPayload.cfi,
                chapterCfiPath = locatorPayload.chapterCFIPath,
                page = legacyPage,
                charIndex = locatorPayload.charIndex,
                chapterIndex = txtDetail?.chapterIndex,
                charOffsetInChapter = txtDetail?.charOffsetInChapter,
                length = length,
                content = fallbackContent,
                contentBefore = locator.fallback?.contentBefore,
                contentAfter = locator.fallback?.contentAfter,
                clientOperationTime = clientOperationTime,
                syncState = BookmarkSyncState.SYNCED
            ).toBookmarkEntity()
        )
    }

    /**
     * 拉取远程记录并执行本地合并。
     *
     * 仅 TXT 书籍会预先加载 Publication，用于回放远程书签定位。
     */
    private suspend fun pullAndMergeBookmarks(bookId: String, bookType: String) {
        // The Publication is loaded at most once per run and reused for every record on every
        // page.
        val txtPublication = if (bookType.equals(ReaderBookmarkType.TXT.value, ignoreCase = true)) {
            getTxtBookmarkPublication(bookId)
        } else {
            null
        }
        // The cursor is stored per book, so each run resumes after the last page it fully
        // processed.
        var lastSyncId = preferenceProvider.getBookmarkPreference().getBookBookmarkLastSyncId(bookId)
        do {
            val result = bookmarkSyncHandler.pullBookmarks(bookId, bookType, lastSyncId)
            // Any non-success result ends the whole pull; pages merged before it stay, and so does
            // their saved cursor.
            if (result !is Result.Success) {
                if (result is Result.Failed) {
                    ReaderLogger.error(
                        TAG,
                        "pullAndMergeBookmarks: failed, bookId=$bookId, result=$result"
                    )
                } else {
                    ReaderLogger.warn(
                        TAG,
                        "pullAndMergeBookmarks: skip result=$result, bookId=$bookId"
                    )
                }
                return
            }

            val pullResponse = result.data
            // Null records count as an empty page, which leaves the cursor unchanged.
            val records = pullResponse.records ?: emptyList()
            if (records.isNotEmpty()) {
                // Records are merged in page order; a record that fails to parse is logged and
                // skipped, yet the cursor still moves past it.
                records.forEach { record ->
                    val payload = try {
                        // 通过匿名 TypeToken 子类取得泛型实参类型
                        MoshiProvider.getMoshi()
                            .adapter<BookmarkPayloadDTO>(
                                (object : MoshiProvider.TypeToken<BookmarkPayloadDTO>() {}
                                    .javaClass.genericSuperclass as ParameterizedType)
                                    .actualTypeArguments.first()
                            )
                            .fromJson(record.data)
                    } catch (e: Exception) {
                        // Parse errors are printed and turned into null, so one bad record does
                        // not stop the page.
                        e.printStackTrace()
                        null
                    }
                    if (payload == null) {
                        ReaderLogger.error(
                            TAG,
                            "pullAndMergeBookmarks: parse payload failed, syncId=${record.syncId}, operation=${record.operation}, data=${record.data}"
                        )
                    } else {
                        mergeRemoteRecord(
                            bookId = bookId,
                            bookType = bookType,
                            operation = record.operation,
                            clientOperationTime = record.clientOperationTime,
                            payload = payload,
                            txtPublication = txtPublication
                        )
                    }
                }
                // The page's last syncId becomes the cursor and is saved before the next request
                // is sent.
                val newLastSyncId = records.last().syncId
                preferenceProvider.getBookmarkPreference().saveBookBookmarkLastSyncId(bookId, newLastSyncId)
                lastSyncId = newLastSyncId
            }
        } while (pullResponse.isHasMore)
    }

    /**
     * push阶段处理未同步的本地书签
     *
     * 待新增的书签 pending_create，进行远程创建
     * 待删除的书签 pending_delete，进行远程删除
     */
    private suspend fun pushUnSyncedLocalBookmarks(bookId: String) {
        // The book's rows are sorted by sync state, then creates and deletes are each sent as one
        // batch.
        val localBookmarks = bookmarkDatabaseSource.getBookmarksByBookId(bookId)
        val pendingCreateBookmarks = mutableListOf<Bookmark>()
        val pendingDeleteBookmarks = mutableListOf<Bookmark>()

        // 按同步状态分拣待新增与待删除的书签
        localBookmarks.forEach { localBookmark ->
            val bookmark = bookmarkDatabaseSource.getBookmarkById(localBookmark.id) ?: return@forEach
            when (BookmarkSyncState.fromValue(bookmark.syncState)) {
                BookmarkSyncState.PENDING_CREATE -> pendingCreateBookmarks += bookmark.toBookmark()
                BookmarkSyncState.PENDING_DELETE -> pendingDeleteBookmarks += bookmark.toBookmark()
                BookmarkSyncState.SYNCED -> Unit
            }
        }

        if (pendingCreateBookmarks.isNotEmpty()) {
            val addResult = bookmarkSyncHandler.syncAddBookmarks(pendingCreateBookmarks)
            if (addResult !is Result.Success) {
                ReaderLogger.error(
                    TAG,
                    "pushUnSyncedLocalBookmarks: batch add failed, ids=${pendingCreateBookmarks.joinToString { it.id }}, result=$addResult"
                )
            } else {
                // After the batch succeeds, only rows still PENDING_CREATE are marked SYNCED, so a
                // row deleted or marked for deletion in the meantime keeps its state.
                pendingCreateBookmarks.forEach { bookmark ->
                    val localBookmark = bookmarkDatabaseSource.getBookmarkById(bookmark.id) ?: return@forEach
                    if (BookmarkSyncState.fromValue(localBookmark.syncState) == BookmarkSyncState.PENDING_CREATE) {
                        bookmarkDatabaseSource.updateBookmark(
                            localBookmark.copy(syncState = BookmarkSyncState.SYNCED.value)
                        )
                    }
                }
            }
        }

        // Deletes are pushed even when the add batch failed.
        if (pendingDeleteBookmarks.isEmpty()) {
            return
        }

        val deleteResult = bookmarkSyncHandler.syncDeleteBookmarks(pendingDeleteBookmarks)
        if (deleteResult !is Result.Success) {
            ReaderLogger.error(
                TAG,
                "pushUnSyncedLocalBookmarks: batch delete failed, ids=${pendingDeleteBookmarks.joinToString { it.id }}, result=$deleteResult"
            )
            return
        }

        // Local rows are removed only after the remote delete succeeds; on failure they stay
        // PENDING_DELETE for the next run.
        pendingDeleteBookmarks.forEach {
            bookmarkDatabaseSource.deleteBookmark(it.id)
        }
    }

    /**
     * TXT 书签需要根据远程记录重新补齐结构化定位字段。
     */
    private suspend fun resolveTxtBookmarkLocation(
        publication: Publication?,
        charIndex: Int?,
        fallbackContent: String?,
        fallbackContentBefore: String?,
        fallbackContentAfter: String?
    ) = publication?.let {
        // Gives null when no Publication was loaded.
        BookmarkLocationResolver.resolveTxtLocationForBookmark(
            publication = it,
            charIndex = charIndex,
            content = fallbackContent,
            contentBefore = fallbackContentBefore,
            contentAfter = fallbackContentAfter
        )
    }

    private fun syncBookmarksInternal(bookId: String, preferredBookType: String?) {
        // When the handler says no sync is needed for this book, no job is created and the current
        // job map is left as it is.
        if (!bookmarkSyncHandler.shouldSync(bookId)) {
            ReaderLogger.debug(TAG, "syncBookmarksInternal: no need to sync, bookId=$bookId")
            return
        }
        // The job starts lazily so it is stored in the map before it can run; its finally block
        // then sees itself under this key.
        val syncJob = applicationScope.launch(Dispatchers.IO, start = CoroutineStart.LAZY) {
            try {
                val localBookmarks = bookmarkDatabaseSource.getBookmarksByBookId(bookId)
                // The type comes from the caller, else from the first local bookmark; with
                // neither, the pull is skipped but the push and emit still run.
                val bookType = preferredBookType ?: localBookmarks.firstOrNull()?.bookType.orEmpty()
                if (bookType.isNotBlank()) {
                    pullAndMergeBookmarks(bookId, bookType)
                } else {
                    ReaderLogger.debug(
                        TAG,
                        "syncBookmarksInternal: skip pull because bookType is unavailable, bookId=$bookId"
                    )
                }
                pushUnSyncedLocalBookmarks(bookId)
                emitBookmarks(bookId)
            } finally {
                // A replacement job may already occupy this key when a cancelled job reaches
                // finally, so the entry is removed only while it still holds this job.
                synchronized(syncBookmarksByBookIdJobs) {
                    // coroutineContext[Job] is this job, so the identity check removes only its
                    // own entry.
                    if (syncBookmarksByBookIdJobs[bookId] === coroutineContext[Job]) {
                        syncBookmarksByBookIdJobs.remove(bookId)
                    }
                }
            }
        }
        synchronized(syncBookmarksByBookIdJobs) {
            // The previous job for this book is cancelled and replaced under the lock, which keeps
            // at most one registered job per book.
            syncBookmarksByBookIdJobs[bookId]?.cancel()
            syncBookmarksByBookIdJobs[bookId] = syncJob
        }
        syncJob.start()
    }

    override fun addBookmark(bookmark: Bookmark) {
        // The row is saved with whatever sync state the caller set, and the list is emitted before
        // any network call.
        applicationScope.launch {
            bookmarkDatabaseSource.saveBookmark(bookmark.toBookmarkEntity())
            // 本地写入后先广播一次最新书签列表。
            emitBookmarks(bookmark.bookId)

            if (!bookmarkSyncHandler.shouldSync(bookmark.bookId)) {
                ReaderLogger.debug(
                    TAG,
                    "addBookmark: keep local only, id=${bookmark.id}, bookId=${bookmark.bookId}"
                )
                return@launch
            }

            val result = bookmarkSyncHandler.syncAddBookmark(bookmark)
            // On failure the row keeps its state; a later sync run's push step can send it again.
            if (result !is Result.Success) {
                ReaderLogger.error(
                    TAG,
                    "addBookmark: sync failed, id=${bookmark.id}, result=$result"
                )
                return@launch
            }

            // The row is marked SYNCED only if it is still PENDING_CREATE, so a deletion made
            // during the upload is not overwritten.
            val localBookmark = bookmarkDatabaseSource.getBookmarkById(bookmark.id) ?: return@launch
            if (BookmarkSyncState.fromValue(localBookmark.syncState) != BookmarkSyncState.PENDING_CREATE) {
                return@launch
            }
            bookmarkDatabaseSource.updateBookmark(
                localBookmark.copy(syncState = BookmarkSyncState.SYNCED.value)
            )
            emitBookmarks(bookmark.bookId)
        }
    }

    override fun checkAndSyncAllUnSyncedBookmarks() {
        applicationScope.launch {
            val unsyncedBookIds = bookmarkDatabaseSource.getBookIdsOfUnSyncedBookmarks()
            if (unsyncedBookIds.isEmpty()) {
                ReaderLogger.debug(
                    TAG,
                    "checkAndSyncAllUnSyncedBookmarks: no unsynced bookmark"
                )
                return@launch
            }
            // Ids are de-duplicated and filtered by shouldSync, and each remaining book starts its
            // own sync job.
            unsyncedBookIds
                .distinct()
                .filter { bookmarkSyncHandler.shouldSync(it) }
                .forEach(::syncBookmarksByBookId)
        }
    }

    override fun deleteBookmark(bookmark: Bookmark) {
        deleteBookmarks(listOf(bookmark))
    }

    override fun deleteBookmarks(bookmarks: List<Bookmark>) {
        applicationScope.launch {
            // Repeated ids are collapsed, and an empty list ends with no emit.
            val distinctBookmarks = bookmarks.distinctBy { it.id }
            if (distinctBookmarks.isEmpty()) {
                return@launch
            }

            val affectedBookIds = mutableSetOf<String>()
            val pendingDeleteBookmarks = mutableListOf<Bookmark>()

            // 本地先处理完删除语义，再把真正需要联网同步的记录收拢成一批一起提交。
            distinctBookmarks.forEach { bookmark ->
                val bookmarkEntity = bookmarkDatabaseSource.getBookmarkById(bookmark.id)
                    ?: return@forEach
                affectedBookIds += bookmarkEntity.bookId
                when (BookmarkSyncState.fromValue(bookmarkEntity.syncState)) {
                    // A bookmark never uploaded has nothing to delete remotely, so its row is
                    // removed at once.
                    BookmarkSyncState.PENDING_CREATE -> {
                        bookmarkDatabaseSource.deleteBookmark(bookmarkEntity.id)
                    }
                    // A synced row becomes PENDING_DELETE; it joins the remote batch only if its
                    // book may sync, otherwise it stays pending locally.
                    BookmarkSyncState.SYNCED -> {
                        val updatedBookmarkEntity = bookmarkEntity.copy(
                            syncState = BookmarkSyncState.PENDING_DELETE.value
                        )
                        bookmarkDatabaseSource.updateBookmark(updatedBookmarkEntity)
                        if (bookmarkSyncHandler.shouldSync(updatedBookmarkEntity.bookId)) {
                            pendingDeleteBookmarks += updatedBookmarkEntity.toBookmark()
                        } else {
                            ReaderLogger.warn(
                                TAG,
                                "deleteBookmarks: skip remote sync, id=${updatedBookmarkEntity.id}, bookId=${updatedBookmarkEntity.bookId}"
                            )
                        }
                    }
                    // A row already pending delete is left as is.
                    BookmarkSyncState.PENDING_DELETE -> Unit
                }
            }

            // Each affected book is emitted once, after all local changes are made.
            emitBookmarks(affectedBookIds)

            if (pendingDeleteBookmarks.isEmpty()) {
                return@launch
            }

            // All remote deletes go out as one batch; on failure the rows stay PENDING_DELETE for
            // a later push.
            val deleteResult = bookmarkSyncHandler.syncDeleteBookmarks(pendingDeleteBookmarks)
            if (deleteResult !is Result.Success) {
                ReaderLogger.error(
                    TAG,
                    "deleteBookmarks: sync failed, ids=${pendingDeleteBookmarks.joinToString { it.id }}, result=$deleteResult"
                )
                return@launch
            }

            // 云端删除成功后再移除本地记录。
            pendingDeleteBookmarks.forEach {
                bookmarkDatabaseSource.deleteBookmark(it.id)
            }
            // A second emit shows the rows removed after the remote delete succeeded.
            emitBookmarks(pendingDeleteBookmarks.map(Bookmark::bookId).toSet())
        }
    }

    /**
     * Callers get a read-only view of the same flow that emitBookmarks feeds.
     */
    override fun getBookmarkListFlow(bookId: String): SharedFlow<List<Bookmark>> {
        return synchronized(bookmarkFlowsByBookId) {
            bookmarkFlowsByBookId.getOrPut(bookId) {
                createSharedFlow()
            }
        }.asSharedFlow()
    }

    /**
     * Emits local rows only, with no network call.
     */
    override fun loadLocalBookmarkList(bookId: String) {
        applicationScope.launch {
            emitBookmarks(bookId)
        }
    }

    /**
     * The caller's type makes the pull run even when the book has no local bookmarks.
     */
    override fun syncBookmarkList(bookId: String, bookType: String) {
        syncBookmarksInternal(bookId, bookType)
    }

    /**
     * Without a type, the book is pulled only if a local bookmark supplies one.
     */
    override fun syncBookmarksByBookId(bookId: String) {
        syncBookmarksInternal(bookId, null)
    }

    /**
     * Emits each book in turn, each one reading the database again.
     */
    private suspend fun emitBookmarks(bookIds: Set<String>) {
        bookIds.forEach { bookId ->
            emitBookmarks(bookId)
        }
    }

    companion object {
        private const val TAG = "BookmarkRepository"

        /**
         * Gives a random UUID string as a new bookmark id.
         */
        fun createDraftBookmarkId(): String = UUID.randomUUID().toString()
    }
}
