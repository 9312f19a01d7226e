/*
 * Keeps each book's notes in a local database, reconciles them with a server and publishes each
 * book's list to a per-book shared flow. Add, update, delete and merge write to the database
 * first. A debounced refresh then re-reads the book and emits the whole list. Next the matching
 * server call runs; on success it marks the row synced or removes it and schedules another
 * refresh. A full book sync pulls server notes first, then pushes rows whose synced flag is 0.
 * Per-book job maps make a new refresh or sync cancel the previous one for that book, and login or
 * database switches cancel sync work and drop the cached flows.
 */
package com.solviria.app.data.repository.note

import android.content.Context
import app.log.ReaderLogger
import app.preference.PreferenceProvider
import com.solviria.app.core.model.Result
import com.solviria.app.core.model.map
import com.solviria.app.core.utils.createSharedFlow
import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.datasource.local.note.db.NoteDataSource
import com.solviria.app.data.datasource.remote.note.NoteRemoteDataSource
import com.solviria.app.data.model.domain.note.BookWithNote
import com.solviria.app.data.model.domain.note.Note
import com.solviria.app.data.model.enums.NoteStatus
import com.solviria.app.data.model.mapper.toBookWithNote
import com.solviria.app.data.model.mapper.toNote
import com.solviria.app.data.model.mapper.toNoteEntity
import com.solviria.app.data.repository.note.handler.sync.NoteSyncHandler
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.data.db.entity.NoteEntity
import com.solviria.data.db.manager.GuestDataMigrator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.delay

/**
 * addNote, updateNote, deleteNote, mergeNotes and loadLocalNoteList return at once and do their
 * work in applicationScope, so callers see results only through getNoteListFlow emissions;
 * communicator is only handed on to NoteSyncHandler.
 */
class NoteRepository(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val noteDatabaseSource: NoteDataSource,
    private val noteApiDataSource: NoteRemoteDataSource,
    private val userRepository: IUserRepository,
    private val preferenceProvider: PreferenceProvider,
    private val appDBManager: GuestDataMigrator,
    private val communicator: INoteRepository.ICommunicator,
) : INoteRepository {

    // 用来缓存 HighlightList 的 FlowMap
    private val noteFlowsByBookId = mutableMapOf<String, MutableSharedFlow<List<Note>>>()

    // 刷新 HighlightList Job
    private val refreshJobs = mutableMapOf<String, Job>()

    // 同步所有待同步 Notes Job
    private var checkAndSyncAllUnSyncedNotesJob: Job? = null

    // 同步 UnSynced Notes Job
    private val syncNotesByBookIdJobs = mutableMapOf<String, Job>()

    /**
     * Written by refreshTotalNoteCountFromLocal and refreshTotalNoteCountFromRemote, and whichever
     * coroutine finishes last sets the value observers see.
     */
    private val _totalNoteCountFlow = MutableStateFlow<Int>(0)

    /**
     * Performs the server calls and makes the per-book shouldSync decision that gates
     * syncNotesByBookId, pushUnSyncedLocalNotes and checkAndSyncAllUnSyncedNotes.
     */
    private val noteSyncHandler = NoteSyncHandler(noteApiDataSource, communicator)


    init {
        // 监听用户登录状态变化
        applicationScope.launch {
            // The block runs for each emitted login type. Cancelling both kinds of job before
            // restarting keeps sync work started under the previous login from running alongside
            // the new pass.
            userRepository.loginTypeFlow.collect {
                // 登录状态变化后，取消进行中的同步任务并重新同步笔记
                cancelCheckAndSyncAllUnSyncedNotesJob()
                cancelSyncNotesByBookIdJobs()
                checkAndSyncAllUnSyncedNotes()
            }
        }

        // 监听数据库变化
        applicationScope.launch {
            // collectLatest runs the block for each new database name. Pending refreshes are
            // cancelled so they don't emit rows into flows tied to the previous database, and
            // clearing the map makes later getNoteListFlow calls hand out fresh flows.
            appDBManager.databaseFlow.collectLatest { newDbName ->
                ReaderLogger.debug(TAG, "Database changed to: $newDbName")
                // 切换数据库时清理之前的数据
                cancelAllRefreshJobs()
                noteFlowsByBookId.clear()
            }
        }
    }

    /**
     * Used when noteId is empty: the server never received this note, so removing the row and
     * refreshing is enough.
     */
    private suspend fun deleteNonSyncNote(noteEntity: NoteEntity) {
        val noteId = noteEntity.id
        ReaderLogger.debug(TAG, "deleteNonSyncNote: noteId=$noteId")
        noteDatabaseSource.deleteNoteById(noteId)
        // 刷新 HighlightList
        scheduleRefreshHighlightList(noteEntity.bookId)
    }

    /**
     * Marks the row DELETED with synced=0 and refreshes at once. It then asks the server to
     * delete; on success syncDeleteNote removes the row and a second refresh follows. On failure
     * the DELETED row stays unsynced, and pushUnSyncedLocalNotes retries the delete on a later
     * sync.
     */
    private suspend fun deleteShouldSyncNote(noteEntity: NoteEntity) {
        val noteId = noteEntity.id
        ReaderLogger.debug(TAG, "deleteShouldSyncNote: noteId=$noteId")
        noteEntity.run {
            this.updateToPendingDeleteNote().toNote()
        }.apply {
            scheduleRefreshHighlightList(bookId)
            if (syncDeleteNote(this)) {
                scheduleRefreshHighlightList(noteEntity.bookId)
            }
        }
    }

    /**
     * A non-empty noteId means the server has assigned an id, so deleting must go through the
     * server rather than only the local row.
     */
    private fun shouldFakeDeleteNote(noteEntity: NoteEntity): Boolean {
        return noteEntity.noteId.isNotEmpty()
    }

    /**
     * Sets updatedAt to the current time, writes the copy to the database and returns that copy,
     * so later checkSyncExpired comparisons use the new timestamp.
     */
    private suspend fun NoteEntity.updateToPendingDeleteNote(): NoteEntity {
        ReaderLogger.debug(TAG, "updateToPendingDeleteNote: noteId=$id")
        return this.copy(
            status = NoteStatus.DELETED.value,
            synced = 0,
            updatedAt = System.currentTimeMillis()
        ).apply {
            noteDatabaseSource.updateNote(this)
        }
    }

    private fun cancelAllRefreshJobs() {
        ReaderLogger.debug(TAG, "cancelAllRefreshJobs")
        refreshJobs.values.forEach { it.cancel() }
        refreshJobs.clear()
    }

    /**
     * Debounce per book: calls less than delayMillis apart collapse into one read. For example,
     * addNote schedules at t=0 and again when the server replies at t=100; the first job is
     * cancelled during its delay, so one emission happens at about t=250.
     */
    private fun scheduleRefreshHighlightList(bookId: String, delayMillis: Long = 150L) {
        refreshJobs[bookId]?.cancel()
        refreshJobs[bookId] = applicationScope.launch {
            delay(delayMillis)
            performRefreshHighlightList(bookId)
        }
    }

    /**
     * Emits the whole local list, including rows marked DELETED, rather than a change set, so
     * collectors replace their state on each emission.
     */
    private suspend fun performRefreshHighlightList(bookId: String) {
        syncGetLocalNoteList(bookId).apply {
            noteFlowsByBookId.getOrPut(bookId) { createSharedFlow() }.emit(this)
        }
    }

    private fun cancelCheckAndSyncAllUnSyncedNotesJob() {
        ReaderLogger.debug(TAG, "cancelCheckAndSyncAllUnSyncedNotesJob")
        checkAndSyncAllUnSyncedNotesJob?.cancel()
        checkAndSyncAllUnSyncedNotesJob = null
    }

    private fun cancelSyncNotesByBookIdJobs() {
        ReaderLogger.debug(TAG, "cancelSyncNotesByBookIdJobs")
        syncNotesByBookIdJobs.values.forEach { it.cancel() }
        syncNotesByBookIdJobs.clear()
    }

    /**
     * Compares the updatedAt captured before a server call with the row read after it; a mismatch
     * means the note was edited during the request. Example: pushed with updatedAt=1000, the user
     * edits it to 1200 mid-request, so this returns true and callers leave synced at 0, so the
     * edit is pushed later.
     */
    private fun checkSyncExpired(
        invokeFunc: String,
        beforeSyncNote: Note,
        lastedNoteEntity: NoteEntity,
    ): Boolean {
        val beforeSyncUpdateAt = beforeSyncNote.updatedAt
        val afterSyncUpdateAt = lastedNoteEntity.updatedAt
        // 发现脏数据，即 updateAt 不一致，不处理这条
        return if (beforeSyncUpdateAt != afterSyncUpdateAt) {
            ReaderLogger.warn(
                TAG,
                "checkSyncExpired-${invokeFunc}: sync result expired, id=${beforeSyncNote.id}" +
                        "beforeSyncUpdateAt=${beforeSyncUpdateAt}, afterSyncUpdateAt=${afterSyncUpdateAt}"
            )
            true
        } else {
            false
        }
    }

    // 拉取服务端笔记并同步到本地数据库（新增、更新、删除），返回本地数据是否发生变化
    private suspend fun pullNotesByBookId(bookId: String): Boolean {
        ReaderLogger.debug(TAG, "pullNotesByBookId: bookId=$bookId")

        // Any non-Success result returns false before the database is touched. Successful notes
        // are processed oldest updatedAt first.
        val remoteNotes =
            when (val result = noteSyncHandler.getNotesByBookId(bookId)) {
                is Result.Success -> {
                    result.data.sortedBy { it.updatedAt }
                }

                else -> {
                    return false
                }
            }

        var isDatabaseChanged = false

        // 「服务端 noteId」 -> 「本地 Note数据」
        val localNotesMap: Map<String, NoteEntity> = noteDatabaseSource
            .getNotesByBookId(bookId)
            .filter { it.noteId.isNotEmpty() }
            .associateBy { it.noteId }

        // 服务端返回的笔记数据的 noteId 集合
        val remoteNoteIdSet = remoteNotes
            .filter { it.noteId.isNotEmpty() }
            .map { it.noteId }
            .toSet()

        // 记录服务端笔记最新的更新时间
        var latestUpdatedAtTimestamp = -1L

        remoteNotes.forEach { remoteNoteDTO ->
            val remoteNoteId = remoteNoteDTO.noteId
            val remoteNoteStatus = NoteStatus.from(remoteNoteDTO.status)
            val remoteNoteUpdatedAt = remoteNoteDTO.updatedAt ?: 0L

            latestUpdatedAtTimestamp = maxOf(
                latestUpdatedAtTimestamp,
                remoteNoteUpdatedAt
            )

            // A remote note with an empty noteId never finds a match, because empty keys were
            // filtered out of localNotesMap, so it always goes to the insert-or-skip branch.
            val localNote = localNotesMap[remoteNoteId]
            if (localNote == null) {
                // 本地没有这一条数据，同时服务端也删除了，那么就不用管了
                if (remoteNoteStatus == NoteStatus.DELETED) {
                    ReaderLogger.debug(
                        TAG,
                        "pullNotesByBookId: native not exist, but note status is deleted, no need to insert"
                    )
                } else {
                    // 本地没有，服务端没有删除，插入到本地
                    remoteNoteDTO.toNoteEntity(remoteNoteId)?.apply {
                        noteDatabaseSource.insertNote(this)
                        ReaderLogger.debug(
                            TAG,
                            "pullNotesByBookId-insertNote: bookId=$bookId, nativeId=${remoteNoteId}, remoteNoteId=${remoteNoteId}"
                        )
                    }
                    // 这种状态本地数据改变了
                    isDatabaseChanged = true
                }
            } else {
                // A local row is deleted when the server reports DELETED, whatever its synced
                // flag, so the server's deletion wins over a pending local edit.
                if (remoteNoteStatus == NoteStatus.DELETED) {
                    // 服务端已删除，本地同步删除
                    noteDatabaseSource.deleteNoteById(localNote.id)
                    ReaderLogger.debug(
                        TAG,
                        "pullNotesByBookId-deleteNote: bookId=$bookId, nativeId=${localNote.id}, remoteNoteId=${remoteNoteId}"
                    )
                    // 这种状态本地数据改变了
                    isDatabaseChanged = true
                } else {
                    // The server version is written over the local row, keeping only the local
                    // locatorJson. The synced flag is not checked first, so an unsynced local edit
                    // to the same note is replaced by the pulled data.
                    remoteNoteDTO.toNoteEntity(localNote.id)
                        .apply {
                            // 保持本地的 locatorJson
                            this?.copy(
                                locatorJson = localNote.locatorJson
                            )?.apply {
                                noteDatabaseSource.updateNote(this)
                                ReaderLogger.debug(
                                    TAG,
                                    "pullNotesByBookId-updateNote: bookId=$bookId, nativeId=${localNote.id}, remoteNoteId=${remoteNoteId}"
                                )
                            }
                        }
                    // 这种状态本地数据改变了
                    isDatabaseChanged = true
                }
            }
        }

        // 没有服务端笔记时为 -1L
        if (latestUpdatedAtTimestamp != -1L) {
            preferenceProvider.getNotePreference().saveBookNoteLatestSyncedTime(
                bookId, latestUpdatedAtTimestamp
            )
        }

        // 处理本地笔记比服务端多余的情况
        // 比如服务端一条都没有，但本地有几个，所以本地这些都是多余的，全部都要删除
        val orphanedLocalNotes = localNotesMap.filterKeys { it !in remoteNoteIdSet }

        // 检查是否有孤立的本地笔记需要删除
        if (orphanedLocalNotes.isNotEmpty()) {
            ReaderLogger.debug(
                TAG,
                "pullNotesByBookId-orphanCleanup: bookId=$bookId, orphanCount=${orphanedLocalNotes.size}, remoteCount=${remoteNoteIdSet.size}"
            )

            // 逐一删除孤立的本地笔记
            orphanedLocalNotes.forEach { (orphanRemoteNoteId, orphanLocalNote) ->
                noteDatabaseSource.deleteNoteById(orphanLocalNote.id)

                ReaderLogger.debug(
                    TAG,
                    "pullNotesByBookId-orphanDelete: bookId=$bookId, nativeId=${orphanLocalNote.id}, remoteNoteId=$orphanRemoteNoteId"
                )
            }

            // 处理了孤立本地笔记，说明数据发生了变化
            isDatabaseChanged = true
        }

        return isDatabaseChanged
    }

    // 推送本地未同步的笔记数据
    // 1. 新增的数据（服务端 noteId 为空），进行 ADD 操作
    // 2. 已删除的数据，进行 DELETE 操作
    // 3. 其余修改的数据，进行 UPDATE 操作
    private suspend fun pushUnSyncedLocalNotes(bookId: String): Boolean {
        // Checking here too means the push is refused even when this method is reached without
        // going through syncNotesByBookId's check.
        val shouldSync = noteSyncHandler.shouldSync(bookId)
        if (!shouldSync) {
            ReaderLogger.warn(TAG, "pushUnSyncedLocalNotes: this book no need to push to server")
            return false
        }
        var isDatabaseChanged = false
        // Each row with synced == 0 gets one server call, chosen first by an empty server id and
        // then by DELETED status. The calls run one after another, and a failed call only leaves
        // its row unsynced for the next push. The result is true if any call changed the database.
        noteDatabaseSource.getNotesByBookId(bookId)
            .filter { it.synced == 0 }
            .map { it.toNote() }
            .apply {
                forEach { note ->
                    if (note.noteIdFromServer.isEmpty()) {
                        syncAddNote(note).apply {
                            if (this) {
                                ReaderLogger.debug(
                                    TAG,
                                    "pushUnSyncedLocalNotes-syncAddNote: bookId=$bookId, nativeNoteId=${note.id}"
                                )
                            }
                            isDatabaseChanged = isDatabaseChanged || this
                        }
                    } else {
                        if (note.status == NoteStatus.DELETED) {
                            syncDeleteNote(note).apply {
                                if (this) {
                                    ReaderLogger.debug(
                                        TAG,
                                        "pushUnSyncedLocalNotes-syncDeleteNote: bookId=$bookId, nativeNoteId=${note.id}, serverNoteId=${note.noteIdFromServer}"
                                    )
                                    // 直接本地删除了
                                }
                                isDatabaseChanged = isDatabaseChanged || this
                            }
                        } else {
                            syncUpdateNote(note).apply {
                                if (this) {
                                    ReaderLogger.debug(
                                        TAG,
                                        "pushUnSyncedLocalNotes-syncUpdateNote: bookId=$bookId, nativeNoteId=${note.id}, serverNoteId=${note.noteIdFromServer}"
                                    )
                                }
                                isDatabaseChanged = isDatabaseChanged || this
                            }
                        }
                    }
                }
            }
        return isDatabaseChanged
    }

    /**
     * Returns false without touching the database when the server call fails. After success the
     * row is re-read, and if it was deleted meanwhile the server id is dropped.
     */
    private suspend fun syncAddNote(note: Note): Boolean {
        ReaderLogger.debug(TAG, "syncAddNote: id=${note.id}")
        val noteIdFromServer = when (val result = noteSyncHandler.syncAddNoteToServer(note)) {
            is Result.Success -> {
                result.data.noteId
            }

            else -> {
                return false
            }
        }
        val noteEntity = noteDatabaseSource.getNoteById(note.id) ?: return false
        // The server id is stored in both cases, so a later push treats the row as an update
        // rather than adding a second copy on the server.
        val finalNoteEntity = if (checkSyncExpired("syncAddNote", note, noteEntity)) {
            // 添加过程中数据已经更新，所以这里不能直接 synced = 1
            noteEntity.copy(noteId = noteIdFromServer)
        } else {
            noteEntity.copy(
                noteId = noteIdFromServer,
                synced = 1
            )
        }
        ReaderLogger.debug(TAG, "syncAddNote: sync success id=${note.id}, noteIdFromServer=${noteIdFromServer}")
        noteDatabaseSource.updateNote(finalNoteEntity)
        return true
    }

    /**
     * Unlike syncAddNote, a result that has gone stale writes nothing and returns false. The row
     * keeps synced=0, and its newer content is pushed on the next sync.
     */
    private suspend fun syncUpdateNote(note: Note): Boolean {
        ReaderLogger.debug(TAG, "syncUpdateNote: id=${note.id}")
        when (noteSyncHandler.syncUpdateNoteToServer(note)) {
            is Result.Success -> {
                val noteEntity = noteDatabaseSource.getNoteById(note.id) ?: return false
                val finalNoteEntity = if (checkSyncExpired("syncUpdateNote", note, noteEntity)) {
                    // 脏数据，这里直接丢弃掉
                    return false
                } else {
                    // 同步成功直接标记为已经同步了
                    noteEntity.copy(synced = 1)
                }
                ReaderLogger.debug(TAG, "syncUpdateNote: sync success id=${note.id}")
                noteDatabaseSource.updateNote(finalNoteEntity)
                return true
            }

            else -> {
                return false
            }
        }
    }


    /**
     * The local row is removed only after the server confirms. On failure it stays, and because
     * its status is DELETED and synced is 0, pushUnSyncedLocalNotes retries the delete later.
     */
    private suspend fun syncDeleteNote(note: Note): Boolean {
        val noteId = note.id
        val noteIdFromServer = note.noteIdFromServer
        ReaderLogger.debug(TAG, "syncDeleteNote: id=${noteId}, noteIdFromServer=$noteIdFromServer")
        return when (noteSyncHandler.syncDeleteNoteToServer(noteIdFromServer)) {
            is Result.Success -> {
                // 服务端删除成功之后本地也要删除
                noteDatabaseSource.deleteNoteById(noteId)
                true
            }

            else -> {
                false
            }
        }
    }

    /**
     * One server call adds the merged note and deletes the given server ids. On success the new
     * row gets its server id and the pending-delete rows are removed by local id. On failure
     * nothing local changes: the new row, with an empty noteId, and the DELETED rows stay unsynced
     * for later pushes to add and delete one by one.
     */
    private suspend fun syncMergeNote(
        note: Note,
        pendingDeleteNoteList: List<NoteEntity>
    ): Boolean {
        val pendingDeleteNoteIdList = pendingDeleteNoteList.map { it.id }
        val pendingDeleteServerNoteIdList = pendingDeleteNoteList.map { it.noteId }
        ReaderLogger.debug(
            TAG,
            "syncMergeNote: addedNoteId=${note.id}, pendingDeleteNoteIdList=$pendingDeleteNoteIdList, " +
                    "pendingDeleteServerNoteIdList=$pendingDeleteServerNoteIdList"
        )

        val noteIdFromServer = when (val result =
            noteSyncHandler.syncMergeNotesToServer(note, pendingDeleteServerNoteIdList)) {
            is Result.Success -> {
                result.data.noteId
            }

            else -> {
                return false
            }
        }
        val noteEntity = noteDatabaseSource.getNoteById(note.id) ?: return false
        // As in syncAddNote, synced becomes 1 only when updatedAt is unchanged since the merge
        // started.
        val finalNoteEntity = if (checkSyncExpired("syncMergeNote", note, noteEntity)) {
            // 添加成功之后，由于可能在添加的过程中数据还是会更新，所以这里不能直接 synced = 1
            noteEntity.copy(noteId = noteIdFromServer)
        } else {
            noteEntity.copy(
                noteId = noteIdFromServer,
                synced = 1
            )
        }
        ReaderLogger.debug(
            TAG,
            "syncMergeNote: sync success id=${note.id}, noteIdFromServer=${noteIdFromServer}"
        )
        noteDatabaseSource.updateNote(finalNoteEntity)
        noteDatabaseSource.deleteNotesByIds(pendingDeleteNoteIdList)
        return true
    }

    /**
     * Maps the DTOs to domain objects and, only on success, caches the list as JSON for
     * getLocalBookWithNotes; a failure is returned as is and leaves the previous cache in place.
     */
    private suspend fun fetchRemoteBookWithNotes(): Result<List<BookWithNote>> =
        noteApiDataSource.getBooksWithNotes().map { dtoList ->
            dtoList.map { it.toBookWithNote() }
        }.apply {
            if (this is Result.Success) {
                preferenceProvider.getNotePreference().saveBookWithNoteListJson(
                    MoshiProvider.toJson(this.data)
                )
            }
        }

    /**
     * Always returns Success. An empty stored string or a null parse result gives an empty list
     * rather than an error.
     */
    private suspend fun getLocalBookWithNotes(): Result<List<BookWithNote>> {
        val json = preferenceProvider.getNotePreference().getBookWithNoteListJson()
        return Result.Success(
            mutableListOf<BookWithNote>().apply {
                if (json.isNotEmpty()) {
                    addAll(
                        MoshiProvider.fromJson<List<BookWithNote>>(
                            json
                        ).orEmpty()
                    )
                }
            }
        )
    }

    /**
     * The row is inserted before the server call, so the note appears after the first refresh even
     * with no network. syncAddNote later fills in the server id, and a failure leaves the row for
     * the next push.
     */
    override fun addNote(note: Note) {
        ReaderLogger.debug(TAG, "addNote: note=$note")
        applicationScope.launch {
            noteDatabaseSource.insertNote(note.toNoteEntity())
            scheduleRefreshHighlightList(note.bookId)
            if (syncAddNote(note)) {
                scheduleRefreshHighlightList(note.bookId)
            }
        }
    }

    /**
     * Only books that have at least one unsynced row and pass shouldSync get a full
     * pull-then-push; books whose rows are all synced are not pulled by this method.
     */
    override fun checkAndSyncAllUnSyncedNotes() {
        ReaderLogger.debug(TAG, "checkAndSyncAllUnSyncedNotes")
        checkAndSyncAllUnSyncedNotesJob?.cancel()
        checkAndSyncAllUnSyncedNotesJob = applicationScope.launch {
            val unSyncedNoteBookIds: List<String> = noteDatabaseSource.getBookIdsOfUnSyncedNotes()
            if (unSyncedNoteBookIds.isEmpty()) {
                ReaderLogger.debug(TAG, "checkAndSyncAllUnSyncedNotes: no any unSynced note")
                return@launch
            }
            val shouldSyncedBookIdList = unSyncedNoteBookIds.filter {
                noteSyncHandler.shouldSync(it)
            }
            if (shouldSyncedBookIdList.isEmpty()) {
                // 没有需要同步的书籍，就不需要同步了
                ReaderLogger.debug(TAG, "checkAndSyncAllUnSyncedNotes: shouldSyncedBookIdList is empty")
                return@launch
            }
            // syncNotesByBookId only launches jobs on applicationScope, so this job ends right
            // after starting them. Cancelling it does not stop those per-book jobs, which the
            // login listener cancels separately.
            shouldSyncedBookIdList.forEach { syncNotesByBookId(it) }
        }
    }

    override fun deleteNote(id: String) {
        ReaderLogger.debug(TAG, "deleteNote: noteId=$id")
        applicationScope.launch {
            noteDatabaseSource.getNoteById(id)?.apply {
                if (shouldFakeDeleteNote(this)) {
                    // 已同步到服务端的笔记，需要同步删除
                    deleteShouldSyncNote(this)
                } else {
                    // 未同步到服务端的笔记，直接本地删除
                    deleteNonSyncNote(this)
                }
            } ?: run {
                ReaderLogger.debug(TAG, "deleteNote: not find note by id=$id")
            }
        }
    }

    /**
     * The returned flow is cold, so nothing is read until it is collected. With both flags set it
     * emits the cached list first and then the server result, letting a collector show stored data
     * before replacing it with the server result.
     */
    override suspend fun getBookWithNotes(
        fetchLocal: Boolean,
        fetchRemote: Boolean
    ): Flow<Result<List<BookWithNote>>> {
        return flow {
            if (fetchLocal) {
                emit(getLocalBookWithNotes())
            }

            if (fetchRemote) {
                emit(fetchRemoteBookWithNotes())
            }
        }
    }

    override suspend fun getLocalNoteById(id: String): Note? {
        ReaderLogger.debug(TAG, "getLocalNoteById: id=${id}")
        return noteDatabaseSource.getNoteById(id)?.toNote()
    }

    /**
     * asSharedFlow hides emit from callers, so emissions come only from
     * performRefreshHighlightList. Getting the flow loads nothing by itself; loadLocalNoteList or
     * a write triggers the first emission.
     */
    override fun getNoteListFlow(bookId: String): SharedFlow<List<Note>> {
        return noteFlowsByBookId.getOrPut(bookId) {
            createSharedFlow()
        }.asSharedFlow()
    }

    /**
     * Converts each group's entities to Note while keeping the book keys returned by the data
     * source.
     */
    override suspend fun getNotesGroupedByBookId(): Map<String, List<Note>> {
        ReaderLogger.debug(TAG, "getNotesGroupedByBookId")
        val notes = noteDatabaseSource.getNotesGroupedByBookId()
        val result = mutableMapOf<String, List<Note>>()
        notes.forEach { (bookId, groupNoteList) ->
            result[bookId] = groupNoteList.map { it.toNote() }
        }
        return result
    }

    override fun getTotalNoteCountFlow(): StateFlow<Int> {
        return _totalNoteCountFlow.asStateFlow()
    }

    /**
     * Goes through the debounced path, so the list arrives about 150 ms later and a burst of calls
     * for one book produces a single emission.
     */
    override fun loadLocalNoteList(bookId: String) {
        ReaderLogger.debug(TAG, "loadLocalNoteList: bookId=$bookId")
        applicationScope.launch {
            scheduleRefreshHighlightList(bookId)
        }
    }

    /**
     * Inserts the merged note, then handles each id to replace. Rows with a server id are marked
     * DELETED and kept for the server call, others are deleted at once, and ids with no row are
     * ignored. Refreshes happen before and after the server merge.
     */
    override fun mergeNotes(addNote: Note, deletedNativeNoteIdList: List<String>) {
        ReaderLogger.debug(
            TAG, "mergeNotes: addedNoteId=${addNote.id}, deletedNativeNoteIdList=$deletedNativeNoteIdList"
        )
        applicationScope.launch {
            noteDatabaseSource.insertNote(addNote.toNoteEntity())
            val pendingDeleteNoteList = mutableListOf<NoteEntity>()
            deletedNativeNoteIdList.forEach {
                noteDatabaseSource.getNoteById(it)?.apply {
                    if (shouldFakeDeleteNote(this)) {
                        // 已同步到服务端的笔记，标记为待删除
                        pendingDeleteNoteList.add(this.updateToPendingDeleteNote())
                    } else {
                        // 未同步到服务端的笔记，直接本地删除
                        noteDatabaseSource.deleteNoteById(it)
                    }
                }
            }
            scheduleRefreshHighlightList(addNote.bookId)
            if (syncMergeNote(addNote, pendingDeleteNoteList)) {
                scheduleRefreshHighlightList(addNote.bookId)
            }
        }
    }

    /**
     * needAccMapByIdsBlock decides per book whether its notes count, and books missing from its
     * map or mapped to false are skipped. For example, A with 3 notes and B with 2, plus a map of
     * {A: true}, gives a count of 3.
     */
    override fun refreshTotalNoteCountFromLocal(needAccMapByIdsBlock: suspend (bookIds: List<String>) -> Map<String, Boolean>) {
        ReaderLogger.debug(TAG, "refreshTotalNoteCountFromLocal")
        applicationScope.launch {
            val bookNoteMap: Map<String, List<NoteEntity>> = noteDatabaseSource.getNotesGroupedByBookId()
            // 没有笔记数据
            if (bookNoteMap.isEmpty()) {
                _totalNoteCountFlow.value = 0
                return@launch
            }

            val bookId2AccMap = needAccMapByIdsBlock(bookNoteMap.keys.toList())

            var count = 0
            bookNoteMap.forEach { (bookId, notes) ->
                if (bookId2AccMap[bookId] == true) {
                    count += notes.size
                }
            }
            _totalNoteCountFlow.value = count
        }
    }

    /**
     * A failed request leaves the current count unchanged.
     */
    override fun refreshTotalNoteCountFromRemote() {
        ReaderLogger.debug(TAG, "refreshTotalNoteCountFromRemote")
        applicationScope.launch {
            when (val result = noteApiDataSource.getNoteProfile()) {
                is Result.Success -> {
                    _totalNoteCountFlow.value = result.data.totalCount
                }

                else -> {
                    // do nothing
                }
            }
        }
    }

    /**
     * Runs in the caller's coroutine. Rows are re-keyed, a sync for the new id is launched if
     * shouldSync allows, the old flow is dropped, and the new book's list is emitted at once
     * without the debounce.
     */
    override suspend fun replaceBookIds(oldBookId: String, newBookId: String) {
        ReaderLogger.debug(TAG, "replaceBookIds: oldBookId=$oldBookId, newBookId=$newBookId")
        noteDatabaseSource.replaceBookIds(oldBookId, newBookId)
        // 同步服务端的笔记信息
        syncNotesByBookId(newBookId)

        // 释放 oldBookId 的 Flow 对象
        noteFlowsByBookId.remove(oldBookId)

        // 替换之后需要刷新一下 HighlightList 的数据
        performRefreshHighlightList(newBookId)
    }

    /**
     * Reads straight from the database and suspends the caller; both the refresh path and callers
     * wanting a one-off snapshot use it.
     */
    override suspend fun syncGetLocalNoteList(bookId: String): List<Note> =
        noteDatabaseSource.getNotesByBookId(bookId).map { it.toNote() }

    /**
     * The pull runs before the push, so server deletions and orphan cleanup happen first. The push
     * then uploads the remaining unsynced rows, including those with an empty noteId that the pull
     * leaves alone.
     */
    override fun syncNotesByBookId(bookId: String) {
        ReaderLogger.debug(TAG, "syncNotesByBookId: bookId=$bookId")
        val shouldSync = noteSyncHandler.shouldSync(bookId)
        if (!shouldSync) {
            ReaderLogger.debug(TAG, "syncNotesByBookId: this book no need to sync! bookId=$bookId")
            return
        }

        // 取消之前的同步任务
        syncNotesByBookIdJobs[bookId]?.cancel()

        // 创建新的同步任务
        syncNotesByBookIdJobs[bookId] = applicationScope.launch {
            if (pullNotesByBookId(bookId)) {
                // 有更新，需要刷新下 highlight list
                scheduleRefreshHighlightList(bookId)
            }

            if (pushUnSyncedLocalNotes(bookId)) {
                // 有更新，需要刷新下 highlight list
                scheduleRefreshHighlightList(bookId)
            }

            // 任务完成后移除引用
            syncNotesByBookIdJobs.remove(bookId)
        }
    }

    /**
     * The given note overwrites the row before the push. If another write changes the row's
     * updatedAt before the server replies, syncUpdateNote leaves it unsynced so the newer content
     * goes out on a later sync.
     */
    override fun updateNote(note: Note) {
        ReaderLogger.debug(TAG, "updateNote: note=$note")
        applicationScope.launch {
            noteDatabaseSource.updateNote(note.toNoteEntity())
            scheduleRefreshHighlightList(note.bookId)
            if (syncUpdateNote(note)) {
                scheduleRefreshHighlightList(note.bookId)
            }
        }
    }

    companion object {
        private const val TAG = "NoteRepository"
    }
}
