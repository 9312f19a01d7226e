/*
 * Keeps per-day reading statistics for a member account (server calls plus interval rows in the
 * user database) and for a guest (rows counted locally, one per day). Every method reaches the
 * database through the nullable `database` property and returns early, or returns an empty or
 * Failed result, while it is not ready. Writes that change a statistic send one signal on
 * readingStatChangedFlow, and a change of login type clears the cached home stat. Guest rows are
 * changed only inside guestStatMutex. mergeGuestDailyStat uploads the guest notes first and then
 * sends the rows, so the rows it sends carry server note ids.
 */
package com.solviria.app.data.repository.readingstat

import app.log.ReaderLogger
import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.remote.note.NoteRemoteDataSource
import com.solviria.app.data.datasource.remote.readingstat.api.ReadingStatApi
import com.solviria.app.data.model.dto.request.GuestDailyStatRequest
import com.solviria.app.data.model.dto.request.MergeGuestDailyStatRequest
import com.solviria.app.data.model.dto.request.OfflineReadingDotRequest
import com.solviria.app.data.model.dto.response.TodayReadingStatDTO
import com.solviria.app.data.model.dto.response.note.AddNoteDTO
import com.solviria.app.data.model.mapper.toNote
import com.solviria.app.data.preference.readingstat.IReadingStatMetaPreference
import com.solviria.app.data.repository.user.IUserRepository
import com.solviria.data.db.ReadinDatabase
import com.solviria.data.db.entity.GuestReadingDailyStatEntity
import com.solviria.data.db.entity.NoteEntity
import com.solviria.data.db.entity.ReadingFinishedPendingRecordEntity
import com.solviria.data.db.entity.ReadingIntervalRecordEntity
import com.solviria.data.db.manager.GuestDataMigrator
import com.solviria.data.model.book.BookSyncState
import app.cache.db.NoteDao
import app.cache.db.ReadingIntervalRecordDao
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Reading statistics for the signed-in account and for guests.
 *
 * Members: reading intervals are kept in the user's database (active status 0, pending status 1)
 * until the reader sends them with [intervalDot]; "book finished" reports whose book is not yet
 * known to the server wait in reading_finished_pending_record; today's totals come from the server.
 * Guests: everything is counted locally, one guest_reading_daily_stat row per day (reading time in
 * seconds, book / question / note ids as comma-separated lists), and [mergeGuestDailyStat] hands
 * those rows to the server once the user signs in (their notes are uploaded first, so the merged
 * rows carry server note ids).
 */
class ReadingStatRepository(
    private val applicationScope: CoroutineScope,
    internal val readingStatApiDataSource: ReadingStatApi,
    internal val noteApiDataSource: NoteRemoteDataSource,
    private val userRepository: IUserRepository,
    private val readingStatMetaPreference: () -> IReadingStatMetaPreference,
    private val appDBManager: GuestDataMigrator,
    private val communicator: IReadingStatRepository.ICommunicator,
    private val currentTimeMillisProvider: () -> Long = CurrentTimeMillisProvider,
) : IReadingStatRepository {

    /** The today-stat request in flight, shared by concurrent callers. */
    private var todayReadingStatRequest: Deferred<Result<TodayReadingStatDTO>>? = null
    /**
     * Guards todayReadingStatRequest, so that concurrent callers either join the request in flight
     * or start exactly one new one.
     */
    private val todayReadingStatRequestMutex = Mutex()

    /**
     * Written by getTodayReadingStat, setTargetReadingTime, the merge and the login-type
     * collector, which may run on different threads. Volatile makes each write visible to
     * getCachedTodayReadingStatForHome.
     */
    @Volatile
    private var cachedTodayReadingStatForHome: TodayReadingStatDTO? = null

    /** Serialises read-modify-write of the guest daily rows. */
    private val guestStatMutex = Mutex()
    /**
     * Only one merge runs at a time, so two concurrent merges cannot upload the same guest notes
     * or post the same rows twice.
     */
    private val mergeMutex = Mutex()
    /**
     * Only one flush runs at a time, so a pending record is not reported to the server twice.
     */
    private val finishedFlushMutex = Mutex()

    /**
     * tryEmit always succeeds with one extra buffer slot and DROP_OLDEST: quick successive changes
     * merge into one pending signal for a slow collector. With no replay, a collector that
     * subscribes later gets no earlier signals.
     */
    private val readingStatChangedFlow = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /**
     * This collection runs for as long as applicationScope lives, and each login-type emission
     * clears the cache and notifies.
     */
    init {
        // Guest and member stats are different data: a change of login type drops the cached home
        // stat and tells observers to reload.
        applicationScope.launch {
            userRepository.loginTypeFlow.collect {
                cachedTodayReadingStatForHome = null
                notifyReadingStatChanged()
            }
        }
    }

    /**
     * Null while the database is not ready. Each use below reads it once into a local or chains it
     * with ?.
     */
    private val database: ReadinDatabase?
        get() = appDBManager.database

    private fun isMemberLogin(): Boolean = userRepository.loginInfo.isMemberLogin()

    private fun notifyReadingStatChanged() {
        readingStatChangedFlow.tryEmit(Unit)
    }

    override fun getReadingStatChangedFlow(): SharedFlow<Unit> = readingStatChangedFlow.asSharedFlow()

    // ---------------------------------------------------------------- server calls

    override suspend fun intervalDot(records: List<OfflineReadingDotRequest>): Result<Any> {
        // Observers are told only after the server accepted the dots. A failed call changes
        // nothing locally.
        val result = readingStatApiDataSource.intervalDot(records)
        if (result is Result.Success) notifyReadingStatChanged()
        return result
    }

    /**
     * A book the server does not know yet (still LOCAL_PENDING, or not in the shelf database) is
     * remembered for today and reported by [flushReadingFinishedPendingRecords] once its metadata
     * is synced; that counts as handled, so Success is returned.
     */
    override suspend fun notifyReadingFinished(bookId: String): Result<Any> {
        // When the database is null, the book check is skipped and the report goes straight to the
        // server.
        val db = database
        if (db != null) {
            val book = db.getBookDao().getById(bookId)
            // A book missing from the shelf database counts as unknown to the server, the same as
            // LOCAL_PENDING.
            if (book == null || BookSyncState.fromValue(book.bookSyncState) == BookSyncState.LOCAL_PENDING) {
                db.getFinishedPendingDao().insert(
                    ReadingFinishedPendingRecordEntity(day = dayOf(currentTimeMillisProvider()), bookId = bookId)
                )
                ReaderLogger.debug(TAG, "notifyReadingFinished: pending until book is synced, bookId=$bookId")
                return Result.Success(Unit)
            }
        }
        val result = readingStatApiDataSource.notifyReadingFinished(bookId)
        if (result is Result.Success) notifyReadingStatChanged()
        return result
    }

    override suspend fun flushReadingFinishedPendingRecords() {
        // With no database there are no pending records to read.
        val db = database ?: return
        finishedFlushMutex.withLock {
            val pendingDao = db.getFinishedPendingDao()
            // Records whose book is still LOCAL_PENDING, and records whose server call failed,
            // stay in the table for the next flush. Only a Success deletes the record for that day
            // and book.
            for (record in pendingDao.getAll()) {
                val book = db.getBookDao().getById(record.bookId)
                if (book == null) {
                    // The book left the shelf: nothing is left to report.
                    pendingDao.deleteByDayAndBook(record.day, record.bookId)
                    continue
                }
                if (BookSyncState.fromValue(book.bookSyncState) == BookSyncState.LOCAL_PENDING) continue
                val result = readingStatApiDataSource.notifyReadingFinished(record.bookId)
                ReaderLogger.debug(TAG, "flushReadingFinishedPendingRecords: record=$record, result=$result")
                if (result is Result.Success) {
                    pendingDao.deleteByDayAndBook(record.day, record.bookId)
                    notifyReadingStatChanged()
                }
            }
        }
    }

    override suspend fun getTodayReadingStat(): Result<TodayReadingStatDTO> {
        // The request is started in applicationScope, not in the caller's scope, so cancelling one
        // caller does not cancel the call the others await. Example: two screens ask at once, and
        // both await the same single network call.
        val request = todayReadingStatRequestMutex.withLock {
            todayReadingStatRequest ?: applicationScope.async { requestTodayReadingStat() }
                .also { todayReadingStatRequest = it }
        }
        val result = try {
            request.await()
        } finally {
            // Clearing in finally lets the next call after completion start a fresh request
            // instead of reusing the finished Deferred.
            clearTodayReadingStatRequest(request)
        }
        // A failure leaves the last good value in place, so getTodayReadingStatForHome can fall
        // back to it.
        if (result is Result.Success) {
            cachedTodayReadingStatForHome = result.data
        }
        return result
    }

    /**
     * Members: the server's stat, or the last one seen (zeros if none) when the call fails.
     * Guests: the locally counted stat.
     */
    override suspend fun getTodayReadingStatForHome(): TodayReadingStatDTO {
        if (!isMemberLogin()) {
            // The guest value goes into the cache as well, so getCachedTodayReadingStatForHome
            // also works for guests.
            return getTodayGuestReadingStat().also { cachedTodayReadingStatForHome = it }
        }
        return when (val result = getTodayReadingStat()) {
            is Result.Success -> result.data
            else -> cachedTodayReadingStatForHome ?: TodayReadingStatDTO()
        }
    }

    override fun getCachedTodayReadingStatForHome(): TodayReadingStatDTO? = cachedTodayReadingStatForHome

    /**
     * Members set the target on the server; guests keep it in today's row (later days inherit it)
     * and remember when it was set, for the merge.
     */
    override suspend fun setTargetReadingTime(targetReadingTime: Int): Result<Any> {
        if (isMemberLogin()) {
            val result = readingStatApiDataSource.setTargetReadingTime(targetReadingTime)
            if (result is Result.Success) {
                // Updates only an existing cached stat. With no cache, the next fetch brings the
                // new target.
                cachedTodayReadingStatForHome = cachedTodayReadingStatForHome?.copy(targetReadingTime = targetReadingTime)
                notifyReadingStatChanged()
            }
            return result
        }
        // Guests cannot keep a target without the database, so this returns Failed instead of
        // Success.
        val dao = database?.getGuestReadingDailyStatDao() ?: return Result.Failed(-1, "database is not ready")
        val now = currentTimeMillisProvider()
        guestStatMutex.withLock {
            // The same `now` gives both the row's day and the updated-at time, stored in seconds
            // (now / 1000).
            val today = dayOf(now)
            // A new row for today starts with the entity defaults, and only the target is set on
            // it.
            val stat = dao.getByDay(today) ?: GuestReadingDailyStatEntity(day = today)
            dao.upsert(stat.copy(targetReadingTime = targetReadingTime))
        }
        readingStatMetaPreference().saveGuestTargetReadingTimeUpdatedAt(now / 1000)
        notifyReadingStatChanged()
        return Result.Success(Unit)
    }

    // ---------------------------------------------------------------- intervals (user database)

    override suspend fun insertActiveInterval(bookId: String, now: Long): ReadingIntervalRecordEntity? {
        val dao = database?.getReadingIntervalDao() ?: return null
        // The call also moves every active interval to pending, so after it returns at most this
        // new row is active.
        return insertActiveIntervalRecord(dao, bookId, now)
    }

    /**
     * Filters on STATUS_ACTIVE, so an interval that is already pending keeps its end time.
     */
    override suspend fun updateActiveEndTime(id: Long, endTime: Long) {
        database?.getReadingIntervalDao()?.updateEndTime(id, endTime, STATUS_ACTIVE)
    }

    override suspend fun splitActiveAtMidnight(id: Long, midnight: Long): ReadingIntervalRecordEntity? {
        val dao = database?.getReadingIntervalDao() ?: return null
        // Returns the row that is active afterwards: the new after-midnight row, the unchanged row
        // when there was nothing to split, or null when the id is not an active record.
        return splitActiveAtMidnightRecord(dao, id, midnight)
    }

    /**
     * With no end time the interval ends at its last recorded activity (its stored end time).
     */
    override suspend fun finalizeActive(id: Long, endTime: Long?) {
        val dao = database?.getReadingIntervalDao() ?: return
        // When the row is gone, nothing is finalized.
        val finalEndTime = endTime ?: dao.getById(id)?.endTime ?: return
        // Hands finishInterval both status codes (0 and 1) along with the final end time.
        dao.finishInterval(id = id, endTime = finalEndTime, activeStatus = STATUS_ACTIVE, pendingStatus = STATUS_PENDING)
    }

    override suspend fun deleteIntervals(ids: List<Long>) {
        val dao = database?.getReadingIntervalDao() ?: return
        // Deletes in chunks of SQLITE_IN_QUERY_BATCH_SIZE, which keeps each IN list within
        // SQLite's limit on bound variables.
        ids.chunked(SQLITE_IN_QUERY_BATCH_SIZE).forEach { dao.deleteByIds(it) }
    }

    /** Drops pending intervals that end at or before their start. */
    override suspend fun deleteInvalidPendingIntervals() {
        // An interval inserted with startTime = endTime = now that never got a later end time has
        // zero length and is dropped here.
        val invalidIds = getPendingIntervals().filter { it.endTime <= it.startTime }.map { it.id }
        if (invalidIds.isNotEmpty()) deleteIntervals(invalidIds)
    }

    override suspend fun finalizeAllActiveKeepingEndTime() {
        // Every active interval becomes pending with the end time it already has. No end time is
        // moved forward.
        database?.getReadingIntervalDao()?.updateStatus(STATUS_ACTIVE, STATUS_PENDING)
    }

    /** Pending intervals of books whose metadata the server has. */
    override suspend fun getPendingIntervals(): List<ReadingIntervalRecordEntity> {
        val dao = database?.getReadingIntervalDao() ?: return emptyList()
        // Intervals of books in any other sync state stay pending until the book reaches one of
        // these two states.
        return dao.getPendingByStatusAndBusinessStates(
            STATUS_PENDING,
            listOf(BookSyncState.METADATA_SYNCED.value, BookSyncState.SERVER_CONFIRMED.value),
        )
    }

    // ---------------------------------------------------------------- guest counting

    override suspend fun addGuestFinishedBook(bookId: String) {
        // addId keeps each id once per day, so finishing the same book twice on one day counts
        // once.
        updateGuestDay(currentTimeMillisProvider()) { it.copy(finishedBooks = it.finishedBooks.addId(bookId)) }
    }

    override suspend fun addGuestNote(noteId: String) {
        updateGuestDay(currentTimeMillisProvider()) { it.copy(notes = it.notes.addId(noteId)) }
    }

    override suspend fun addGuestQuestion(sequenceId: String) {
        updateGuestDay(currentTimeMillisProvider()) { it.copy(questions = it.questions.addId(sequenceId)) }
    }

    /**
     * Adds the interval's seconds to each local day it covers (split at midnight) and the book to
     * those days' reading books.
     */
    override suspend fun addGuestReadingInterval(bookId: String, startTime: Long, endTime: Long) {
        var segmentStart = startTime
        while (segmentStart < endTime) {
            // Example: an interval from 23:59:30 to 00:00:45 gives 30 seconds to the first day and
            // 45 seconds to the next. Each segment drops its sub-second remainder on its own.
            val segmentEnd = minOf(endTime, nextMidnight(segmentStart))
            val seconds = ((segmentEnd - segmentStart) / 1000).toInt()
            updateGuestDay(segmentStart) {
                it.copy(readingTime = it.readingTime + seconds, readingBooks = it.readingBooks.addId(bookId))
            }
            segmentStart = segmentEnd
        }
    }

    /**
     * Reading the row and writing it back both happen under guestStatMutex, so two concurrent
     * additions cannot overwrite each other's change.
     */
    private suspend fun updateGuestDay(
        time: Long,
        update: (GuestReadingDailyStatEntity) -> GuestReadingDailyStatEntity,
    ) {
        val dao = database?.getGuestReadingDailyStatDao() ?: return
        guestStatMutex.withLock {
            val day = dayOf(time)
            val stat = dao.getByDay(day)
                ?: GuestReadingDailyStatEntity(day = day, targetReadingTime = currentGuestTarget(day))
            dao.upsert(update(stat))
        }
        // The signal is sent after the lock is released. When there is no database it is not sent
        // at all.
        notifyReadingStatChanged()
    }

    /** The target of the given day's row, else of the latest row before it, else the default. */
    private suspend fun currentGuestTarget(day: String): Int {
        val dao = database?.getGuestReadingDailyStatDao() ?: return DEFAULT_TARGET_READING_TIME
        // findByDay returns the latest row before the given day.
        val stat = dao.getByDay(day) ?: dao.findByDay(day)
        // A stored target of 0 or less counts as unset and gives DEFAULT_TARGET_READING_TIME.
        return stat?.targetReadingTime?.takeIf { it > 0 } ?: DEFAULT_TARGET_READING_TIME
    }

    override suspend fun getTodayGuestReadingStat(): TodayReadingStatDTO {
        val dao = database?.getGuestReadingDailyStatDao() ?: return TodayReadingStatDTO(targetReadingTime = DEFAULT_TARGET_READING_TIME)
        val now = currentTimeMillisProvider()
        val today = dayOf(now)
        val stats = dao.getAll().sortedWith(GuestReadingDailyStatDayComparator())
        val byDay = stats.associateBy { it.day }
        // Consecutive days that reached their target, ending today (or yesterday while today's
        // target is not reached yet).
        val calendar = Calendar.getInstance().apply { timeInMillis = now }
        // Example: today has 10 minutes read against a 30-minute target, so counting starts at
        // yesterday. If yesterday and the day before both reached their targets and the day before
        // that did not, reachedDays is 2.
        if (byDay[today]?.reachedTarget() != true) calendar.add(Calendar.DAY_OF_MONTH, -1)
        var reachedDays = 0
        // A day with no row ends the streak, the same as a day that missed its target.
        while (byDay[dayOf(calendar.timeInMillis)]?.reachedTarget() == true) {
            reachedDays++
            calendar.add(Calendar.DAY_OF_MONTH, -1)
        }
        // Rows store seconds, and the DTO gets whole minutes: 125 seconds becomes 2.
        return TodayReadingStatDTO(
            targetReadingTime = currentGuestTarget(today),
            readingTime = (byDay[today]?.readingTime ?: 0) / 60,
            reachedDays = reachedDays,
        )
    }

    /**
     * readingTime is passed on in seconds, and questions and notes are turned from id lists into
     * counts. With no database the list is empty.
     */
    override suspend fun getDailyReadingStat(startDay: String, endDay: String): GuestDailyReadingStatResult {
        val dao = database?.getGuestReadingDailyStatDao()
        val list = dao?.getByDayRange(startDay, endDay).orEmpty().map {
            GuestDailyReadingStat(
                date = it.day,
                readingTime = it.readingTime,
                targetReadingTime = it.targetReadingTime,
                readingBooks = it.readingBooks,
                finishedBooks = it.finishedBooks,
                questions = it.questions.idList().size,
                notes = it.notes.idList().size,
            )
        }
        return GuestDailyReadingStatResult(currentGuestTarget(dayOf(currentTimeMillisProvider())), list)
    }

    @Throws(ParseException::class)
    override suspend fun getMonthlyReadingStat(startMonth: String, endMonth: String): GuestMonthlyReadingStatResult {
        // With lenient parsing off, an out-of-range month number throws ParseException instead of
        // rolling into the next year.
        val monthFormat = SimpleDateFormat(MONTH_PATTERN, Locale.US).apply { isLenient = false }
        val start = Calendar.getInstance().apply { time = monthFormat.parse(startMonth)!! }
        // The end is moved to the last day of its month, so the day range covers the whole end
        // month, including day 28 or 29 for February.
        val end = Calendar.getInstance().apply {
            time = monthFormat.parse(endMonth)!!
            set(Calendar.DAY_OF_MONTH, getActualMaximum(Calendar.DAY_OF_MONTH))
        }
        val dao = database?.getGuestReadingDailyStatDao()
        val stats = dao?.getByDayRange(dayOf(start.timeInMillis), dayOf(end.timeInMillis)).orEmpty()
            .sortedWith(GuestReadingDailyStatDayComparator())
        // The first seven characters of a yyyy-MM-dd day form the month key. Ids are made distinct
        // across the month's days, so a book read on three days counts once.
        val list = stats.groupBy { it.day.take(MONTH_PATTERN.length) }.map { (month, days) ->
            GuestMonthlyReadingStat(
                month = month,
                readingTime = days.sumOf { it.readingTime },
                targetReadingTime = days.last().targetReadingTime,
                readingBooks = days.flatMap { it.readingBooks.idList() }.distinct().joinToString(ID_SEPARATOR),
                finishedBooks = days.flatMap { it.finishedBooks.idList() }.distinct().joinToString(ID_SEPARATOR),
                questions = days.flatMap { it.questions.idList() }.distinct().size,
                notes = days.flatMap { it.notes.idList() }.distinct().size,
                reachedDays = days.count { it.reachedTarget() },
            )
        }
        return GuestMonthlyReadingStatResult(currentGuestTarget(dayOf(currentTimeMillisProvider())), list)
    }

    /**
     * Member: the account's start of use from the server's user info; guest: the locally stored
     * time. Epoch seconds, 0 when unknown.
     */
    override suspend fun getStatsServiceStartDate(): Long {
        if (isMemberLogin()) {
            // Both branches return epoch seconds, and a missing value becomes 0.
            return userRepository.userInfoFlow.value?.useStatisticFunTime ?: 0L
        }
        return readingStatMetaPreference().getGuestUseStatisticFunTime() ?: 0L
    }

    // ---------------------------------------------------------------- guest merge

    /**
     * Sends the guest rows (now in the member's database) to the server. Success(true) when
     * something was merged, Success(false) when there was nothing to merge; any other result is
     * the failing step's.
     */
    override suspend fun mergeGuestDailyStat(): Result<Any> = mergeMutex.withLock {
        // Guests and a missing database return Success(false), the same as having no rows.
        if (!isMemberLogin()) return@withLock Result.Success(false)
        val db = database ?: return@withLock Result.Success(false)
        val dailyStatDao = db.getGuestReadingDailyStatDao()
        val stats = dailyStatDao.getAll().sortedWith(GuestReadingDailyStatDayComparator())
        if (stats.isEmpty()) return@withLock Result.Success(false)

        // Notes counted for a guest day are local notes; they are uploaded so that the merged
        // rows name server note ids.
        val noteDao = db.getNoteDao()
        val noteIds = stats.flatMap { it.notes.idList() }.distinct()
        // Ids of notes no longer in the note table yield no entity. They never enter serverNoteMap
        // and are left out of the merged notes below.
        val noteEntities = queryByIdsInBatches(noteIds) { loadNoteEntitiesByIds(db, it) }
        val serverNoteMap = mutableMapOf<String, String>()
        // Notes the server already has map straight from local id to server noteId. Only the
        // others are uploaded, in batches of NOTE_UPLOAD_BATCH_SIZE (100).
        noteEntities.filter { it.synced == 1 && it.noteId.isNotBlank() }
            .forEach { serverNoteMap[it.id] = it.noteId }
        val unSyncedNotes = noteEntities.filter { it.id !in serverNoteMap }
        val uploadResult = executeInResultBatches(unSyncedNotes, NOTE_UPLOAD_BATCH_SIZE) { batch ->
            uploadGuestNoteBatch(batch, noteDao, unSyncedNotes, serverNoteMap)
        }
        // An upload failure stops the merge before anything is posted, so the guest rows stay for
        // a later merge. Batches uploaded before the failure were already written back with synced
        // = 1.
        if (uploadResult !is Result.Success) return@withLock mapWithoutSuccess(uploadResult)

        val meta = readingStatMetaPreference()
        // The rows are sorted by day, so the first and last rows give the range covered.
        val request = MergeGuestDailyStatRequest(
            startDay = stats.first().day,
            endDay = stats.last().day,
            targetReadingTime = currentGuestTarget(dayOf(currentTimeMillisProvider())),
            targetReadingTimeUpdatedAt = meta.getGuestTargetReadingTimeUpdatedAt(),
            useStatisticFunTime = meta.getGuestUseStatisticFunTime() ?: 0L,
            dailyStats = stats.map { stat ->
                GuestDailyStatRequest(
                    day = stat.day,
                    readingTime = stat.readingTime,
                    targetReadingTime = stat.targetReadingTime,
                    readingBooks = stat.readingBooks,
                    finishedBooks = stat.finishedBooks,
                    questions = stat.questions,
                    notes = stat.notes.idList().mapNotNull { serverNoteMap[it] }.joinToString(ID_SEPARATOR),
                )
            },
        )
        val result = readingStatApiDataSource.mergeGuestDailyStat(request)
        ReaderLogger.debug(TAG, "mergeGuestDailyStat: days=${stats.size}, result=$result")
        // When the server refuses, the local rows and meta stay, so the merge can run again.
        if (result !is Result.Success) return@withLock result

        // Removing the rows makes a later merge return Success(false) instead of sending the same
        // days again.
        dailyStatDao.deleteAll()
        meta.clearGuestReadingStatMeta()
        // The server now holds these books' stats under the account.
        communicator.markBooksMetadataSynced(
            stats.flatMap { it.readingBooks.idList() + it.finishedBooks.idList() }.distinct()
        )
        cachedTodayReadingStatForHome = null
        notifyReadingStatChanged()
        Result.Success(true)
    }

    // ---------------------------------------------------------------- pieces

    private suspend fun requestTodayReadingStat(): Result<TodayReadingStatDTO> {
        return readingStatApiDataSource.getTodayReadingStat()
    }

    /**
     * Called from getTodayReadingStat's finally block.
     */
    private suspend fun clearTodayReadingStatRequest(
        newRequest: Deferred<Result<TodayReadingStatDTO>>,
    ) {
        todayReadingStatRequestMutex.withLock {
            // Only clear the shared request if it has not been replaced meanwhile
            if (todayReadingStatRequest === newRequest) {
                todayReadingStatRequest = null
            }
        }
    }

    private suspend fun insertActiveIntervalRecord(
        dao: ReadingIntervalRecordDao,
        bookId: String,
        now: Long,
    ): ReadingIntervalRecordEntity? {
        // Move every record with status 0 to status 1 before starting a new interval
        dao.updateStatus(
            activeStatus = STATUS_ACTIVE,
            pendingStatus = STATUS_PENDING,
        )
        // The new interval starts with zero length (start = end = now) and grows through
        // updateActiveEndTime. It is read back by its generated id so the caller gets the stored
        // row.
        val id = dao.insert(
            ReadingIntervalRecordEntity(
                bookId = bookId,
                startTime = now,
                endTime = now,
                status = STATUS_ACTIVE,
            ),
        )
        return dao.getById(id)
    }

    private suspend fun splitActiveAtMidnightRecord(
        dao: ReadingIntervalRecordDao,
        id: Long,
        midnight: Long,
    ): ReadingIntervalRecordEntity? {
        // Only an active interval can be split. A pending or missing one gives null.
        val record = dao.getById(id)
            ?.takeIf { it.status == STATUS_ACTIVE }
            ?: return null

        // A midnight at or before the start lies outside this interval, so there is nothing to
        // split.
        if (midnight <= record.startTime) {
            return record
        }

        // End the current interval at midnight and continue in a fresh one
        dao.finishInterval(
            id = id,
            endTime = midnight,
            activeStatus = STATUS_ACTIVE,
            pendingStatus = STATUS_PENDING,
        )

        val newId = dao.insert(
            ReadingIntervalRecordEntity(
                bookId = record.bookId,
                startTime = midnight,
                endTime = midnight,
                status = STATUS_ACTIVE,
            ),
        )
        return dao.getById(newId)
    }

    private suspend fun loadNoteEntitiesByIds(
        database: ReadinDatabase,
        ids: List<String>,
    ): List<NoteEntity> {
        return database.getNoteDao().getByIds(ids)
    }

    private suspend fun uploadGuestNoteBatch(
        batch: List<NoteEntity>,
        noteDao: NoteDao,
        unSyncedNotes: List<NoteEntity>,
        serverNoteMap: MutableMap<String, String>,
    ): Result<List<AddNoteDTO>> {
        // One request holds the whole batch, and the replies are matched to the notes by position.
        val requestNotes = batch.map { entity -> entity.toNote() }
        val result = noteApiDataSource.addNotes(requestNotes)
        if (result !is Result.Success) {
            return mapWithoutSuccess(result)
        }

        val responses = result.data
        // zip pairs request and reply by index, so a count mismatch would give notes the wrong
        // server ids. The batch fails instead.
        if (responses.size != batch.size) {
            return Result.Failed(
                -1,
                "batch note response size mismatch: request=${batch.size}, response=${responses.size}",
            )
        }
        // A blank id would mark a note as synced with no server id, so the whole batch fails.
        if (responses.any { it.noteId.isBlank() }) {
            return Result.Failed(-1, "batch note response noteId is blank")
        }

        val now = System.currentTimeMillis()
        val syncedEntities = batch.zip(responses) { entity, response ->
            entity.copy(
                noteId = response.noteId,
                synced = 1,
                updatedAt = now,
            )
        }
        noteDao.insertAll(syncedEntities)

        // These entries feed the notes column of the merged request.
        syncedEntities.forEach { entity ->
            serverNoteMap[entity.id] = entity.noteId
        }

        ReaderLogger.debug(
            "ReadingStatRepository",
            "syncGuestNotes: uploaded batch=${batch.size}, total=${unSyncedNotes.size}",
        )
        return Result.Success(responses)
    }

    /** Carries a result that is not Success over to another data type. */
    private fun <T> mapWithoutSuccess(result: Result<*>): Result<T> = when (result) {
        is Result.Error -> Result.Error(result.exception)
        is Result.Failed -> Result.Failed(result.errorCode, result.errorMsg)
        is Result.EmptyData -> Result.EmptyData(result.msg)
        Result.Idle -> Result.Idle
        is Result.Success -> throw IllegalArgumentException("Success has no mapping without data")
    }

    /**
     * The target is in minutes and the reading time in seconds: a 30-minute target needs 1800
     * seconds. A target of 0 never counts as reached.
     */
    private fun GuestReadingDailyStatEntity.reachedTarget(): Boolean =
        targetReadingTime > 0 && readingTime >= targetReadingTime * 60

    /**
     * Blank pieces are dropped, so "a,,b" gives [a, b].
     */
    private fun String.idList(): List<String> = split(ID_SEPARATOR).filter { it.isNotBlank() }

    private fun String.addId(id: String): String {
        val ids = idList()
        // Returns the string unchanged for a blank or already present id. For example, "a,b" with
        // "b" stays "a,b", and with "c" becomes "a,b,c".
        return if (id.isBlank() || id in ids) this else (ids + id).joinToString(ID_SEPARATOR)
    }

    /**
     * SimpleDateFormat keeps mutable state, so each call makes its own. Days are in the device's
     * default time zone.
     */
    private fun dayOf(time: Long): String = SimpleDateFormat(DAY_PATTERN, Locale.US).format(time)

    /**
     * The start of the next local day after `time`. For example, 23:59:30 gives 00:00 of the
     * following day.
     */
    private fun nextMidnight(time: Long): Long = Calendar.getInstance().apply {
        timeInMillis = time
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.DAY_OF_MONTH, 1)
    }.timeInMillis

    /**
     * The default clock for currentTimeMillisProvider, which gives every "now" taken through the
     * provider.
     */
    private object CurrentTimeMillisProvider : () -> Long {
        override fun invoke(): Long {
            return System.currentTimeMillis()
        }
    }

    /**
     * For yyyy-MM-dd strings, string order is also chronological order.
     */
    private class GuestReadingDailyStatDayComparator : Comparator<GuestReadingDailyStatEntity> {
        override fun compare(
            a: GuestReadingDailyStatEntity,
            b: GuestReadingDailyStatEntity,
        ): Int {
            return compareValues(a.day, b.day)
        }
    }

    companion object {
        private const val TAG = "ReadingStatRepository"
        /**
         * The interval status that insertActiveIntervalRecord gives a new row. At most one row
         * stays active after each insert.
         */
        private const val STATUS_ACTIVE = 0
        /**
         * Status of closed intervals that wait for intervalDot. Only these are returned by
         * getPendingIntervals.
         */
        private const val STATUS_PENDING = 1
        /** Minutes; the home card and the target dialog use the same default. */
        const val DEFAULT_TARGET_READING_TIME = 30
        /**
         * Notes per addNotes request during the guest merge.
         */
        private const val NOTE_UPLOAD_BATCH_SIZE = 100
        /**
         * Separator of the id lists stored in guest rows and sent in the merge request.
         */
        private const val ID_SEPARATOR = ","
        /**
         * Stored day keys and the range bounds of the day queries use this pattern.
         */
        private const val DAY_PATTERN = "yyyy-MM-dd"
        /**
         * Its length (7) is also the prefix length used to group day keys by month.
         */
        private const val MONTH_PATTERN = "yyyy-MM"
    }
}
