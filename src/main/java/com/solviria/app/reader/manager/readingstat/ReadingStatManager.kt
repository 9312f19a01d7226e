/*
 * Counts reading and listening time per book and reports it. Reader page events, user touches, TTS
 * playback changes and reading progress all feed one active session, which is either READ or
 * LISTEN and is guarded by readMutex. For logged-in members each session is backed by an active
 * interval row in localStore. A per-minute ticker extends that row, splits it at midnight and
 * finalizes it, and pending rows are then uploaded through intervalDot and deleted only on
 * success. For guests, each elapsed slice is appended to localStore instead. Read milliseconds
 * pile up in pendingReadMs until a pause or background reports them, listening time is reported
 * when playback stops, and a one-time finish notice per book is sent when progress reaches the end
 * or TTS ends; start() must run before any flow observation begins.
 */
package com.solviria.app.reader.manager.readingstat

import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader
import com.solviria.app.reader.preference.ReaderPreference
import com.solviria.app.reader.tts.MediaServiceFacade
import app.log.ReaderLogger
import calvevia.MultiRoleSelection
import org.readium.navigator.media.common.MediaNavigator
import org.readium.navigator.media.tts.TtsNavigator
import org.readium.r2.shared.publication.Locator
import app.reader.service.ReadingIntervalParam
import app.reader.service.ReadingIntervalRecord
import app.reader.service.ReadingRecordService
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Every timestamp in the class, including session starts, ticker deadlines and idle checks, comes
 * from currentTimeMillisProvider, so replacing it moves all of them together.
 */
internal class ReadingStatManager(
    private val mediaService: MediaServiceFacade,
    private val localStore: ReadingStatLocalStore = ReadingStatLocalStore(),
    private val applicationScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    internal val currentTimeMillisProvider: () -> Long = { System.currentTimeMillis() },
) {
    // Makes start() launch the observers at most once per instance.
    private var started = false
    // The single session being counted, or null when no time is counted; it is read and replaced
    // while readMutex is held.
    private var activeSession: ActiveReadingStatSession? = null
    // The per-minute job that extends the active interval; it is null when no ticker runs or after
    // the ticker ends itself on an idle timeout.
    internal var intervalTickerJob: Job? = null
    private var ttsJob: Job? = null
    private var progressJob: Job? = null
    // The book the reader page currently shows. It is set on touch or resume and cleared on pause,
    // and it decides which book gets a READ session after listening stops and which book progress
    // events refer to.
    private var currentBookId: String? = null
    // The last playback snapshot that was acted on; an equal snapshot is ignored so repeated
    // emissions don't restart sessions.
    private var ttsSnapshot: TtsPlaybackSnapshot? = null
    // Read milliseconds from finalized READ sessions that are not yet reported; only
    // flushReadDuration resets it to zero.
    private var pendingReadMs: Long = 0L
    // Non-reentrant: code that already holds it must not call anything that locks it again, such
    // as recoverAndFlushPending or finalizeReadSessionOnly.
    private val readMutex = Mutex()
    // Serializes uploads so that two concurrent flushes cannot send the same pending rows.
    private val flushMutex = Mutex()
    // Serializes finish notifications and guards notifiedBooks.
    private val notifyMutex = Mutex()
    // Books already handled in this instance. A guest book is marked once it is saved locally; a
    // member book is marked only after the server call succeeds, so a failure is retried on the
    // next trigger.
    private val notifiedBooks = LinkedHashMap<String, Boolean>()
    // Used only to build log text.
    private val timestampFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    // Repeated calls log but return early, so the flows are collected once.
    fun start() {
        ReaderLogger.debug(TAG, "start")
        if (started) return
        started = true
        observeReadProgress()
        observeTtsPlayback()
    }

    // A touch on the book already in the session only refreshes lastUserTouchAt, which pushes the
    // ten-minute idle deadline back; any other book goes through startReadSessionIfNeeded, which
    // does nothing while listening.
    fun onReadTouch(bookId: String) {
        if (bookId.isBlank() || isExampleBook(bookId)) return
        applicationScope.launch {
            readMutex.withLock {
                currentBookId = bookId
                val current = activeSession
                if (current?.bookId == bookId) {
                    activeSession = current.copy(
                        lastUserTouchAt = currentTimeMillisProvider.invoke(),
                    )
                } else {
                    startReadSessionIfNeeded(bookId, currentTimeMillisProvider.invoke())
                }
            }
        }
    }

    // Leftover intervals are recovered and uploaded first, and then the page's book gets a READ
    // session unless TTS is playing.
    fun onReaderPageResume(bookId: String) {
        ReaderLogger.debug(TAG, "onReaderPageResume bookId=$bookId")
        if (bookId.isBlank() || isExampleBook(bookId)) return
        applicationScope.launch {
            // This runs before readMutex is taken because recoverAndFlushPending locks readMutex
            // itself, and Mutex is not reentrant.
            recoverAndFlushPending()
            readMutex.withLock {
                currentBookId = bookId
                val current = activeSession
                // An active listen session wins over the page, and reading resumes later through
                // stopListenSessionLocked.
                if (current?.mode == ReadingStatMode.LISTEN) {
                    return@withLock
                }
                if (current?.mode == ReadingStatMode.READ && current.bookId == bookId) {
                    activeSession = current.copy(lastUserTouchAt = currentTimeMillisProvider.invoke())
                } else {
                    startReadSessionIfNeeded(bookId, currentTimeMillisProvider.invoke())
                }
            }
        }
    }

    // currentBookId is cleared first so that a listen session stopping later does not reopen
    // reading for a page that is no longer shown.
    fun onReaderPagePause() {
        ReaderLogger.debug(TAG, "onReaderPagePause")
        applicationScope.launch {
            readMutex.withLock {
                currentBookId = null
            }
            // Called after the lock is released because finalizeReadSessionOnly takes readMutex
            // itself.
            finalizeReadSessionOnly(flushAfterFinalize = true)
        }
    }

    fun onAppForeground() {
        ReaderLogger.debug(TAG, "onAppForeground")
        applicationScope.launch {
            recoverAndFlushPending()
        }
    }

    // Only a READ session is closed here; finalizeReadSessionOnly skips LISTEN sessions, so
    // background playback keeps counting.
    fun onAppBackground() {
        ReaderLogger.debug(TAG, "onAppBackground")
        applicationScope.launch {
            finalizeReadSessionOnly(flushAfterFinalize = true)
        }
    }

    // Members get nothing stored here, and bookId only filters out blank and example books.
    fun recordGuestNote(bookId: String, noteId: String) {
        if (bookId.isBlank() || isExampleBook(bookId)) return
        applicationScope.launch {
            if (!isMemberLogin()) {
                localStore.addNote(noteId)
            }
        }
    }

    fun recordGuestQuestion(bookId: String, sequenceId: String) {
        if (bookId.isBlank() || isExampleBook(bookId)) return
        applicationScope.launch {
            if (!isMemberLogin()) {
                localStore.addQuestion(sequenceId)
            }
        }
    }

    // Public trigger for uploading pending intervals; it does nothing for guests.
    fun flushOfflineRecords() {
        applicationScope.launch {
            flushPendingIntervals()
        }
    }

    // mapLatest cancels a still-running progress check when a newer locator arrives.
    private fun observeReadProgress() {
        progressJob?.cancel()
        progressJob = Reader.manualLocatorFlowPublic
            .mapLatest { locator -> handleReadProgress(locator) }
            .launchIn(applicationScope)
    }

    // flatMapLatest follows the playback flow of whichever media session is current; a null
    // session emits a single null, which becomes a not-playing snapshot and stops listening.
    private fun observeTtsPlayback() {
        ttsJob?.cancel()
        ttsJob = mediaService.session
            .flatMapLatest { session -> session?.navigator?.playback ?: flowOf(null) }
            .mapLatest { playbackState ->
                val currentState = playbackState?.state
                // The book comes from the reader state, not from the playback, and it is empty
                // when no controller or state exists.
                val bookId = Reader.getMediaController()?.bookRepository?.observeReaderState()?.value?.bookId ?: ""
                // Playing means playWhenReady together with Buffering or Ready, so a paused but
                // ready player counts as stopped while buffering counts as playing.
                val snapshot = TtsPlaybackSnapshot(
                    bookId = bookId,
                    isPlaying = playbackState?.playWhenReady == true &&
                        (currentState is MediaNavigator.State.Buffering || currentState is MediaNavigator.State.Ready),
                    isEnded = currentState is TtsNavigator.State.Ended,
                )
                // Emissions that change nothing in the snapshot are dropped; an empty bookId is
                // dropped before the snapshot is stored.
                if (snapshot == ttsSnapshot || bookId.isEmpty()) {
                    return@mapLatest
                }
                // The snapshot is stored before the example check so that an example book is
                // logged once per change, not on every emission.
                ttsSnapshot = snapshot
                if (isExampleBook(bookId)) {
                    ReaderLogger.debug(TAG, "observeTtsPlayback: skip example book, bookId=$bookId")
                    return@mapLatest
                }
                ReaderLogger.debug(TAG, "observeTtsPlayback: bookId=$bookId,isPlaying=${snapshot.isPlaying},playbackState=$playbackState")
                // Both branches expect readMutex to be held and may switch the session between
                // READ and LISTEN.
                readMutex.withLock {
                    if (snapshot.isPlaying) {
                        startListenSessionLocked(bookId)
                    } else {
                        stopListenSessionLocked()
                    }
                }
                // The finish notice is launched separately after the lock is released, so it never
                // waits on readMutex.
                if (snapshot.isEnded) {
                    notifyReadingFinishedByTtsEnded(bookId)
                }
            }
            .launchIn(applicationScope)
    }

    // Completion is taken from the locator, but the book comes from currentBookId, so progress
    // events while no page is open are ignored.
    private suspend fun handleReadProgress(locator: Locator) {
        val bookId = currentBookId
        if (bookId.isNullOrBlank() || isExampleBook(bookId)) return
        // A missing totalProgression counts as 0.0, so only a locator at 1.0 or above triggers the
        // notice.
        val isCompleted = (locator.locations.totalProgression ?: 0.0) >= 1.0
        ReaderLogger.debug(TAG, "handleReadProgressCompletion:isCompleted=$isCompleted")
        if (isCompleted) {
            notifyReadingFinishedOnce(bookId, "read_progress")
        }
    }

    private fun notifyReadingFinishedByTtsEnded(bookId: String) {
        ReaderLogger.debug(TAG, "notifyReadingFinishedByTtsEnded:bookId=$bookId")
        if (bookId.isBlank() || isExampleBook(bookId)) return
        applicationScope.launch {
            notifyReadingFinishedOnce(bookId, "tts_ended")
        }
    }

    // source ("read_progress" or "tts_ended") only appears in logs.
    private suspend fun notifyReadingFinishedOnce(bookId: String, source: String) {
        if (bookId.isBlank() || isExampleBook(bookId)) return
        notifyMutex.withLock {
            if (notifiedBooks[bookId] == true) {
                ReaderLogger.debug(TAG, "notifyReadingFinishedOnce: already notified, bookId=$bookId, source=$source")
                return
            }
            // Guests only get a local record, with no server call.
            if (!isMemberLogin()) {
                localStore.addFinishedBook(bookId)
                notifiedBooks[bookId] = true
                return
            }
            // When the controller is missing the book is left unmarked, so a later trigger can
            // retry.
            val bookRepository = Reader.getMediaController()?.bookRepository ?: return
            val currentBookId = bookRepository.observeReaderState().value?.bookId
            if (currentBookId != bookId) {
                ReaderLogger.debug(
                    TAG,
                    "notifyReadingFinishedOnce: skip current book mismatch, bookId=$bookId, source=$source",
                )
                return
            }
            // A null service or a failed result leaves the book unmarked; the finished-record
            // flush runs only after a success and while notifyMutex is still held.
            val result = getReadingService()?.notifyReadingFinished(bookId)
            if (result is Result.Success) {
                notifiedBooks[bookId] = true
                flushFinishedReadRecords()
            }
            ReaderLogger.debug(TAG, "notifyReadingFinishedOnce: result=$result, bookId=$bookId, source=$source")
        }
    }

    // Only for members. Stored rows still marked active are closed out only when no live session
    // exists, because a live session owns one of them.
    private suspend fun recoverAndFlushPending() {
        if (!isMemberLogin()) return
        ReaderLogger.debug(TAG, "recoverAndFlushPending")
        // Only the reference is read under the lock; the store calls that follow run without
        // holding it.
        val activeSession = readMutex.withLock { activeSession }
        if (activeSession != null) {
            ReaderLogger.debug(
                TAG,
                "recoverAndFlushPending skip active recovery: bookId=${activeSession.bookId}," +
                    "mode=${activeSession.mode}",
            )
        } else {
            // Rows left active by a run that never finalized are closed here, and the store's
            // invalid pending rows are then dropped before uploading.
            localStore.finalizeAllActiveKeepingEndTime()
            localStore.deleteInvalidPendingIntervals()
        }
        flushPendingIntervals()
        flushFinishedReadRecords()
    }

    // Milliseconds become whole seconds by integer division, so 90_999 ms is sent as 90.
    private suspend fun flushPendingIntervals() {
        if (!isMemberLogin()) {
            ReaderLogger.debug(TAG, "flushPendingIntervals !isMemberLogin()")
            return
        }
        // The rows to delete are exactly the ones read here, so rows added during the call stay
        // for the next flush.
        flushMutex.withLock {
            val records = localStore.getPendingIntervals()
            if (records.isEmpty()) {
                ReaderLogger.debug(TAG, "flushPendingIntervals records.isEmpty()")
                return
            }
            val recordsForLog = records.map { record ->
                mapOf(
                    "id" to record.id,
                    "bookId" to record.bookId,
                    "startTime" to timestampFormat.format(Date(record.startTime)),
                    "endTime" to timestampFormat.format(Date(record.endTime)),
                    "status" to record.status,
                )
            }
            // A null result, for example when the service vanished after the login check, is
            // treated like a failure and the rows are kept.
            val result = getReadingService()?.intervalDot(
                records.map { record ->
                    ReadingIntervalParam(
                        record.startTime / 1000,
                        record.endTime / 1000,
                        record.bookId,
                    )
                },
            )
            // Deleting by the ids that were sent ensures a row is removed only after its upload
            // succeeded.
            if (result is Result.Success) {
                localStore.deleteIntervals(records.map { record -> record.id })
                ReaderLogger.debug(TAG, "intervalDot success: records=$recordsForLog")
            } else {
                ReaderLogger.warn(TAG, "intervalDot failed: records=$recordsForLog")
            }
        }
    }

    private suspend fun flushFinishedReadRecords() {
        if (!isMemberLogin()) return
        getReadingService()?.flushReadingFinishedPendingRecords()
    }

    // Expects readMutex to be held. It does nothing for the same book already in READ or for any
    // LISTEN session, and the touch time starts at startedAt because null is passed.
    private suspend fun startReadSessionIfNeeded(bookId: String, startedAt: Long) {
        if (isExampleBook(bookId)) return
        val current = activeSession
        if (current?.mode == ReadingStatMode.READ && current.bookId == bookId) return
        if (current?.mode == ReadingStatMode.LISTEN) return
        startSessionLocked(
            bookId = bookId,
            mode = ReadingStatMode.READ,
            lastUserTouchAt = null,
            stopExistingTicker = true,
            startTime = startedAt,
            analyticsStartTime = startedAt,
            listeningAnalyticsType = resolveListenAnalyticsType(),
        )
    }

    // Expects readMutex to be held. A READ session ends with its time kept pending rather than
    // reported; a listen session on another book is reported. The new session starts at the same
    // now, so no gap is left.
    private suspend fun startListenSessionLocked(bookId: String) {
        if (isExampleBook(bookId)) return
        val current = activeSession
        if (current?.mode == ReadingStatMode.LISTEN && current.bookId == bookId) return
        val now = currentTimeMillisProvider.invoke()
        // Same-book LISTEN returned above, so this branch only sees a different book.
        if (current?.mode == ReadingStatMode.READ) {
            finalizeSessionLocked(current, now, FinalizeReason.ReadStopAndPending)
        } else if (current?.mode == ReadingStatMode.LISTEN) {
            finalizeSessionLocked(current, now, FinalizeReason.ListenStopAndReport)
        }
        // The new session is stored as activeSession, replacing the one just finalized.
        startSessionLocked(
            bookId = bookId,
            mode = ReadingStatMode.LISTEN,
            lastUserTouchAt = null,
            stopExistingTicker = true,
            startTime = now,
            analyticsStartTime = now,
            listeningAnalyticsType = resolveListenAnalyticsType(),
        )
    }

    // Expects readMutex to be held. For members, a failed row insert returns before activeSession
    // is replaced or a new ticker starts.
    private suspend fun startSessionLocked(
        bookId: String,
        mode: ReadingStatMode,
        lastUserTouchAt: Long?,
        stopExistingTicker: Boolean,
        startTime: Long,
        analyticsStartTime: Long,
        listeningAnalyticsType: String,
    ) {
        if (isExampleBook(bookId)) {
            ReaderLogger.debug(TAG, "startSessionLocked skip example book: bookId=$bookId, mode=$mode")
            return
        }
        if (stopExistingTicker) {
            stopIntervalTicker()
        }
        // Guests have no store row, so startTime fills intervalId; the guest paths never read it.
        val intervalId = if (isMemberLogin()) {
            localStore.insertActiveInterval(bookId, startTime)?.id ?: return
        } else {
            startTime
        }
        // sessionId tells later updates whether the session was replaced, and lastFlushedAt marks
        // where the next guest slice begins.
        activeSession = ActiveReadingStatSession(
            sessionId = UUID.randomUUID().toString(),
            intervalId = intervalId,
            bookId = bookId,
            mode = mode,
            startedAt = startTime,
            analyticsStartedAt = analyticsStartTime,
            lastFlushedAt = startTime,
            lastUserTouchAt = if (mode == ReadingStatMode.READ) (lastUserTouchAt ?: startTime) else null,
            listeningAnalyticsType = listeningAnalyticsType,
        )
        // A rotation passes the older analyticsStartedAt with a newer startTime, so the play event
        // fires only for a fresh listen and not for each split.
        if (mode == ReadingStatMode.LISTEN && analyticsStartTime == startTime) {
            reportReaderPlay(startTime)
        }
        // When stopExistingTicker is false a running ticker is kept, so rotation does not reset
        // the minute cadence.
        startIntervalTickerLocked(stopExistingTicker, startTime)
        ReaderLogger.debug(
            TAG,
            "startSessionLocked: bookId=$bookId, mode=$mode，listeningAnalyticsType=$listeningAnalyticsType, " +
                "startedAt=${timestampFormat.format(Date(startTime))}",
        )
    }

    // Expects readMutex to be held. The listen session is reported and cleared, reading resumes at
    // the same instant if a page is still open, and the closed interval is uploaded.
    private suspend fun stopListenSessionLocked() {
        val current = activeSession ?: return
        if (current.mode != ReadingStatMode.LISTEN) return
        val now = currentTimeMillisProvider.invoke()
        finalizeSessionLocked(current, now, FinalizeReason.ListenStopAndReport)
        activeSession = null
        stopIntervalTicker()
        // Uses the same now as the finalize, so listen time and read time meet without a gap or
        // overlap.
        currentBookId?.takeIf { bookId -> bookId.isNotBlank() }?.let { bookId ->
            startReadSessionIfNeeded(bookId, now)
        }
        flushPendingIntervals()
    }

    // finalized is set only when a READ session was closed, so the upload after the lock runs only
    // when a new pending row exists.
    private suspend fun finalizeReadSessionOnly(flushAfterFinalize: Boolean) {
        var finalized = false
        readMutex.withLock {
            val current = activeSession
            // With no READ session to close, time already in pendingReadMs, for example from an
            // idle timeout, is still reported.
            if (current == null) {
                flushReadDuration()
                return@withLock
            }
            if (current.mode != ReadingStatMode.READ) {
                ReaderLogger.debug(
                    TAG,
                    "finalizeReadSessionOnly skip: current mode=${current.mode}, bookId=${current.bookId}",
                )
                flushReadDuration()
                return@withLock
            }
            // A null end time means now, and the read time is reported at once.
            finalizeSessionLocked(current, null, FinalizeReason.ReadStopAndReport)
            activeSession = null
            stopIntervalTicker()
            finalized = true
        }
        if (flushAfterFinalize && finalized) {
            flushPendingIntervals()
        }
    }

    /**
     * Ends an idle read session at [READ_IDLE_TIMEOUT_MS] after the last user touch.
     * Returns true when a session was stopped.
     */
    internal suspend fun stopIdleReadSessionIfNeeded(now: Long): Boolean {
        // The end is backdated to the last touch plus the timeout, so idle minutes are not
        // counted; the ticker that called this ends itself when true comes back.
        var stopped = false
        readMutex.withLock {
            val current = activeSession ?: return@withLock
            val lastUserTouchAt = current.lastUserTouchAt ?: return@withLock
            // Sessions without a touch time, which includes every LISTEN session, never time out
            // here.
            if (current.mode != ReadingStatMode.READ || now - lastUserTouchAt < READ_IDLE_TIMEOUT_MS) {
                return@withLock
            }
            // Example: last touch 10:00:00 and a check at 10:10:30 give an end of 10:10:00, so the
            // extra 30 s are dropped.
            val idleEndTime = lastUserTouchAt + READ_IDLE_TIMEOUT_MS
            ReaderLogger.debug(
                TAG,
                "read idle timeout: bookId=${current.bookId},lastUserTouchAt=" +
                    "${timestampFormat.format(Date(lastUserTouchAt))},idleEndTime=" +
                    timestampFormat.format(Date(idleEndTime)),
            )
            // The read time goes to preferences as pending, not to analytics.
            finalizeSessionLocked(current, idleEndTime, FinalizeReason.ReadStopAndPending)
            activeSession = null
            stopped = true
        }
        if (stopped) {
            flushPendingIntervals()
        }
        return stopped
    }

    private fun stopIntervalTicker() {
        intervalTickerJob?.cancel()
        intervalTickerJob = null
    }

    // Cancels and replaces the ticker when asked; otherwise it keeps a live ticker and starts one
    // only if none is active.
    private fun startIntervalTickerLocked(stopExistingTicker: Boolean, lastFinalizedAt: Long) {
        if (stopExistingTicker) {
            intervalTickerJob?.cancel()
        } else if (intervalTickerJob?.isActive == true) {
            return
        }
        intervalTickerJob = applicationScope.launch {
            runIntervalTicker(lastFinalizedAt)
        }
    }

    // Ticks fall at fixed one-minute offsets from the anchor, not from when each tick finishes, so
    // slow ticks don't drift the schedule.
    private suspend fun runIntervalTicker(lastFinalizedAt: Long) {
        var nextTickAt = lastFinalizedAt
        while (true) {
            // one tick per minute, counted from the last finalize
            nextTickAt += 60_000L
            // When a tick runs late the delay is clamped to zero and the next tick runs at once.
            // Example: with anchor 12:00:00 and a tick finishing at 12:02:10, the 12:02:00
            // deadline fires immediately.
            delay((nextTickAt - currentTimeMillisProvider.invoke()).coerceAtLeast(0L))
            val now = currentTimeMillisProvider.invoke()
            // The idle check comes first, so an idle session is closed at its backdated end before
            // any extension; the ticker then clears its own reference and stops.
            if (stopIdleReadSessionIfNeeded(now)) {
                intervalTickerJob = null
                return
            }
            updateActiveSessionEndTime(now)
            saveActiveSessionAnalyticsCompensation(now)
        }
    }

    // The start time is sent as ISO-8601 text with the system zone offset.
    private fun reportReaderPlay(startTime: Long) {
        val timeValue = ZonedDateTime.ofInstant(
            Instant.ofEpochMilli(startTime),
            ZoneId.systemDefault(),
        ).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
        AnalyticsUtil.trackStay(
            "rdify_ainvest_reader_reader_play",
            mutableMapOf("dateTime" to timeValue),
        )
    }

    // Example: enabled true with a MultiRolePlan selection gives "emo_multichara", and neither
    // gives "standard".
    private fun resolveListenAnalyticsType(): String {
        val isSpeaker = mediaService.enabled.value
        val isMultiRole = mediaService.selection.value is MultiRoleSelection.MultiRolePlan
        return when {
            isSpeaker && isMultiRole -> "emo_multichara"
            isSpeaker -> "emo_standard"
            isMultiRole -> "multichara"
            else -> "standard"
        }
    }

    // Called once per tick. Guests append one slice per call; members move the end time of the
    // active row.
    internal suspend fun updateActiveSessionEndTime(endTimeMillis: Long) {
        ReaderLogger.debug(TAG, "1 min updateActiveSessionEndTime")
        // Guest path, example: lastFlushedAt 10:00 and a tick at 10:01 store the slice 10:00–10:01
        // and move lastFlushedAt to 10:01, so no minute is stored twice.
        if (!isMemberLogin()) {
            readMutex.withLock {
                val current = activeSession ?: return@withLock
                val safeEndTime = endTimeMillis
                // An end time at or before the last slice adds nothing, which guards against a
                // clock moving backwards.
                if (safeEndTime <= current.lastFlushedAt) return@withLock
                localStore.addReadingInterval(current.bookId, current.lastFlushedAt, safeEndTime)
                val latest = activeSession
                if (latest?.sessionId == current.sessionId) {
                    activeSession = latest.copy(lastFlushedAt = safeEndTime)
                }
            }
            return
        }
        // The bare returns below leave the whole function; withLock is inline, so the lock is
        // still released.
        readMutex.withLock {
            val current = activeSession ?: return
            // Example: a session started at 23:58 and ticked at 00:01 is split at 00:00, and the
            // new row is extended to 00:01.
            if (!localStore.isDifferentDay(current.startedAt, endTimeMillis)) {
                localStore.updateActiveEndTime(intervalId = current.intervalId, endTimeMillis = endTimeMillis)
                return
            }
            ReaderLogger.debug(TAG, "updateActiveSessionEndTime crossesMidnight")
            // A failed split leaves the stored row unchanged for this tick.
            val splitRecord = splitActiveSessionAtMidnight(current) ?: return
            if (endTimeMillis <= splitRecord.startTime) return
            localStore.updateActiveEndTime(intervalId = splitRecord.id, endTimeMillis = endTimeMillis)
        }
    }

    // Writes activeSession, so it must run with readMutex held. startedAt moves to the new row's
    // start, so later day checks compare against the new day.
    private suspend fun splitActiveSessionAtMidnight(session: ActiveReadingStatSession): ReadingIntervalRecord? {
        val nextDayStart = localStore.nextMidnight(session.startedAt)
        val newActive = localStore.splitActiveAtMidnight(session.intervalId, nextDayStart) ?: return null
        activeSession = session.copy(
            intervalId = newActive.id,
            startedAt = newActive.startTime,
        )
        return newActive
    }

    // Closes the current interval at endTimeMillis and reopens the same book and mode at that
    // instant, so the closed row can be uploaded while counting goes on.
    internal suspend fun rotateCurrentSessionForUpload(endTimeMillis: Long) {
        var rotated = false
        readMutex.withLock {
            val current = activeSession ?: return
            finalizeSessionLocked(current, endTimeMillis, FinalizeReason.InternalSplit)
            // The analytics start, touch time and listen type are carried over, so durations keep
            // measuring from the original start and no new play event is sent.
            startSessionLocked(
                bookId = current.bookId,
                mode = current.mode,
                lastUserTouchAt = current.lastUserTouchAt,
                stopExistingTicker = false,
                startTime = endTimeMillis,
                analyticsStartTime = current.analyticsStartedAt,
                listeningAnalyticsType = current.listeningAnalyticsType,
            )
            rotated = true
        }
        if (rotated) {
            flushPendingIntervals()
        }
    }

    // Expects readMutex to be held; the caller clears or replaces activeSession afterwards.
    private suspend fun finalizeSessionLocked(
        session: ActiveReadingStatSession,
        endTimeMillis: Long?,
        reason: FinalizeReason,
    ) {
        val finalizedAt = endTimeMillis ?: currentTimeMillisProvider.invoke()
        if (isMemberLogin()) {
            // When the session crossed midnight it is split first and the new day's row is closed;
            // if the split fails, the original row is closed instead.
            val localActiveId = if (localStore.isDifferentDay(session.startedAt, finalizedAt)) {
                splitActiveSessionAtMidnight(session)?.id ?: session.intervalId
            } else {
                session.intervalId
            }
            localStore.finalizeActive(localActiveId, finalizedAt)
        } else {
            flushGuestSessionIncrement(session, finalizedAt)
        }
        // ReadStopAndPending adds to pendingReadMs and persists it, ReadStopAndReport adds and
        // reports at once, ListenStopAndReport reports listening, and InternalSplit only persists
        // the running total.
        when (reason) {
            FinalizeReason.ReadStopAndPending -> {
                addPendingReadDuration(session, finalizedAt)
                savePendingReadDuration()
            }

            FinalizeReason.ReadStopAndReport -> {
                addPendingReadDuration(session, finalizedAt)
                flushReadDuration()
            }

            FinalizeReason.ListenStopAndReport -> saveListenSessionAnalytics(session, finalizedAt)
            FinalizeReason.InternalSplit -> saveSessionDuration(session, finalizedAt)
        }
        ReaderLogger.debug(
            TAG,
            "finalizeSessionLocked: bookId=${session.bookId}, mode=${session.mode}, reason=$reason",
        )
    }

    // Stores the slice since the last tick, so together with the per-minute slices the guest's
    // whole session is covered once.
    private suspend fun flushGuestSessionIncrement(session: ActiveReadingStatSession, endTimeMillis: Long) {
        if (endTimeMillis <= session.lastFlushedAt) return
        ReaderLogger.debug(
            TAG,
            "flushGuestSessionIncrement start=${timestampFormat.format(Date(session.lastFlushedAt))}," +
                "end=${timestampFormat.format(Date(endTimeMillis))}",
        )
        localStore.addReadingInterval(session.bookId, session.lastFlushedAt, endTimeMillis)
    }

    // Measured from analyticsStartedAt, which survives rotation, so the value covers the whole
    // logical session; it is clamped to 0 if the clock went back.
    private fun computeDuration(session: ActiveReadingStatSession, endTimeMillis: Long): Long {
        return (endTimeMillis - session.analyticsStartedAt).coerceAtLeast(0L)
    }

    // Example for READ: 120_000 pending plus 45_000 in the current session saves 165_000, the
    // total of unreported read time.
    private suspend fun saveSessionDuration(session: ActiveReadingStatSession, endTimeMillis: Long) {
        val duration = computeDuration(session, endTimeMillis)
        if (duration <= 0) return
        when (session.mode) {
            ReadingStatMode.READ -> ReaderPreference.saveReadingTime(pendingReadMs + duration)
            ReadingStatMode.LISTEN -> {
                ReaderPreference.saveListeningTime(
                    startTime = session.analyticsStartedAt,
                    listeningTime = duration,
                    type = session.listeningAnalyticsType,
                )
            }
        }
    }

    // Only READ sessions add here, and zero or negative durations are skipped.
    private fun addPendingReadDuration(session: ActiveReadingStatSession, endTimeMillis: Long) {
        if (session.mode != ReadingStatMode.READ) return
        val duration = computeDuration(session, endTimeMillis)
        if (duration <= 0L) return
        pendingReadMs += duration
        ReaderLogger.debug(TAG, "addPendingReadAnalyticsDuration durationMs=$duration, pending=$pendingReadMs")
    }

    private suspend fun savePendingReadDuration() {
        if (pendingReadMs > 0L) {
            ReaderPreference.saveReadingTime(pendingReadMs)
        }
    }

    // Sends whole seconds, so 90_500 ms becomes stayLen 90. The saved reading time is cleared even
    // when nothing was sent.
    private suspend fun flushReadDuration() {
        val durationMs = pendingReadMs
        if (durationMs > 0L) {
            AnalyticsUtil.trackStay(
                "rdify_ainvest_reader",
                mutableMapOf("stayLen" to durationMs / 1000),
            )
            pendingReadMs = 0L
        }
        ReaderPreference.clearReadingTime()
    }

    // For any LISTEN session the saved listening time is cleared, even when the duration is zero
    // and no event is sent.
    private suspend fun saveListenSessionAnalytics(session: ActiveReadingStatSession, endTimeMillis: Long) {
        if (session.mode != ReadingStatMode.LISTEN) return
        val duration = computeDuration(session, endTimeMillis)
        if (duration > 0) {
            val timeValue = ZonedDateTime.ofInstant(
                Instant.ofEpochMilli(session.analyticsStartedAt),
                ZoneId.systemDefault(),
            ).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            AnalyticsUtil.trackClick(
                "rdify_ainvest_reader_bottomPlayerBar_pause",
                mutableMapOf<String, Any>(
                    "dateTime" to timeValue,
                    "stayLen" to duration / 1000,
                    "type" to session.listeningAnalyticsType,
                ),
            )
        }
        // Clearing here ends the per-tick listening value that saveSessionDuration kept.
        ReaderPreference.clearListeningTime()
    }

    // The session is read under the lock and saved outside it, so each tick keeps the latest
    // duration in preferences.
    internal suspend fun saveActiveSessionAnalyticsCompensation(endTimeMillis: Long) {
        val current = readMutex.withLock { activeSession } ?: return
        saveSessionDuration(current, endTimeMillis)
    }

    // Without a media controller no book counts as an example.
    private fun isExampleBook(bookId: String): Boolean {
        return Reader.getMediaController()?.bookRepository?.isExampleBook(bookId) ?: false
    }

    private fun getReadingService(): ReadingRecordService? {
        return Reader.getMediaController()?.readingIntervalRepository
    }

    // Without a reading service the user is treated as a guest, which sends every path to the
    // local store.
    private fun isMemberLogin(): Boolean {
        return getReadingService()?.isMemberLogin() ?: false
    }

    // Chooses what finalizeSessionLocked does with the session's duration after its interval is
    // closed.
    private enum class FinalizeReason {
        ReadStopAndPending,
        ReadStopAndReport,
        ListenStopAndReport,
        InternalSplit,
    }

    // Data-class equality is what observeTtsPlayback uses to skip unchanged playback emissions.
    private data class TtsPlaybackSnapshot(
        val bookId: String,
        val isPlaying: Boolean,
        val isEnded: Boolean,
    )

    companion object {
        private const val TAG = "ReadingStatManager"

        // 10 minutes without a touch ends a read session
        private const val READ_IDLE_TIMEOUT_MS = 600_000L
    }
}
