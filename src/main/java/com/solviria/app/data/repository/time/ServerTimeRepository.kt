/*
 * Keeps an estimate of server time by pairing one server timestamp with a monotonic
 * elapsed-realtime anchor, then advancing it by local elapsed time. At construction, initJob
 * restores the anchor from a persisted offset, and every sync waits for that job before it runs.
 * sync launches at most one active sync job, which takes several round-trip samples and keeps the
 * one with the lowest round-trip time. updateBaseTime swaps in a new immutable state snapshot and
 * saves the offset and sync time for the next start.
 */
package com.solviria.app.data.repository.time

import android.os.SystemClock
import com.solviria.app.core.model.Result
import com.solviria.app.data.datasource.remote.config.ServerConfigSource
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.data.repository.time.IServerTimeRepository.SyncResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import app.log.ReaderLogger

/**
 * 服务器时间同步仓库实现
 *
 */
class ServerTimeRepository(
    private val applicationScope: CoroutineScope,
    private val appPreference: IAppPreference,
    private val serverConfigApiSource: ServerConfigSource
) : IServerTimeRepository {
    companion object {
        private const val TAG = "ServerTimeRepository"
        private const val SYNC_INTERVAL_MS = 4 * 60 * 60 * 1000L     // 4 小时不同步阈值
        /**
         * A successful sample at or below EARLY_STOP_RTT_MS ends sampling early, and any sample
         * above MAX_RTT_MS is discarded.
         */
        private const val EARLY_STOP_RTT_MS = 50L
        private const val MAX_RTT_MS = 1500L
    }

    private data class ServerTimeState(
        val baseServerTime: Long,
        val baseLocalElapsedRealtime: Long,
        val hasBase: Boolean,
        val lastSyncWallTime: Long
    )

    /**
     * The state is replaced as a whole object, so a reader that copies it once sees one consistent
     * set of fields.
     */
    @Volatile
    private var state = ServerTimeState(
        baseServerTime = 0L,
        baseLocalElapsedRealtime = 0L,
        hasBase = false,
        lastSyncWallTime = 0L
    )

    /**
     * A saved offset of 0 counts as nothing saved, so the state keeps hasBase false. Otherwise the
     * anchor is rebuilt from the current wall clock plus the offset.
     */
    private val initJob = applicationScope.launch {
        val savedOffset = appPreference.getServerTimeOffset()
        val lastSyncWall = appPreference.getLastSyncWallTime()
        if (savedOffset != 0L) {
            val wallNow = System.currentTimeMillis()
            val elapsedNow = SystemClock.elapsedRealtime()
            val baseServerTime = wallNow + savedOffset

            state = state.copy(
                baseServerTime = baseServerTime,
                baseLocalElapsedRealtime = elapsedNow,
                hasBase = true,
                lastSyncWallTime = lastSyncWall
            )
        }
        ReaderLogger.debug(TAG, "init: restored from pref, hasBase=${state.hasBase}, offset=$savedOffset")
    }

    private var syncJob: Job? = null
    private val syncJobMutex = Mutex()
    private val syncOpMutex = Mutex()

    /**
     * With baseServerTime 1000, anchor 500 and elapsedRealtime 800, the result is 1300. Before any
     * base exists, this falls back to the device wall clock.
     */
    override fun currentServerTimeMillis(): Long {
        val elapsedNow = SystemClock.elapsedRealtime()
        val s = state
        return if (s.hasBase) {
            val delta = elapsedNow - s.baseLocalElapsedRealtime
            s.baseServerTime + delta
        } else {
            System.currentTimeMillis()
        }
    }

    override fun isSynced(): Boolean = state.hasBase

    override fun sync(samples: Int) {
        applicationScope.launch {
            syncJobMutex.withLock {
                // While a sync job is active, further calls do nothing, so their sample counts are
                // ignored.
                if (syncJob == null || !syncJob!!.isActive) {
                    syncJob = launch {
                        try {
                            // Waiting for initJob keeps the restore from overwriting a fresher
                            // result written by this sync.
                            initJob.join()
                            syncOpMutex.withLock {
                                performSync(samples)
                            }
                        } catch (e: Exception) {
                            ReaderLogger.error(TAG, "sync failed: ${e.message}")
                        } finally {
                            syncJob = null
                        }
                    }
                }
            }
        }
    }

    override fun syncIfNeeded(samples: Int) {
        applicationScope.launch {
            initJob.join()
            val now = System.currentTimeMillis()
            val s = state
            // A sync is needed when there is no base, when the last sync is over four hours old,
            // or when the wall clock reads earlier than the last sync.
            val needSync = !s.hasBase || (now - s.lastSyncWallTime > SYNC_INTERVAL_MS) || (now < s.lastSyncWallTime)
            ReaderLogger.debug(TAG, "syncIfNeeded: needSync=$needSync")
            if (needSync) {
                sync(samples)
            }
        }
    }

    private suspend fun performSync(samples: Int) {
        ReaderLogger.debug(TAG, "performSync start, samples=$samples")
        val goodSamples = mutableListOf<SyncResult>()

        // A failed sample still waits 200 ms before the next try, but the loop never waits after
        // the final sample.
        for (i in 0 until samples) {
            val res = sampleOnce()

            if (res.ok) {
                goodSamples += res
                if (res.delayMs <= EARLY_STOP_RTT_MS) {
                    ReaderLogger.debug(TAG, "performSync: early stop, rtt=${res.delayMs}")
                    break
                }
            }

            if (samples > 1 && i < samples - 1) {
                delay(200L)
            }
        }

        if (goodSamples.isEmpty()) {
            return
        }

        // The lowest round-trip time gives the tightest bound on when the server stamped its time.
        val best = goodSamples.minBy { it.delayMs }
        updateBaseTime(best.serverTime, best.t1Elapsed, best.t3Elapsed)
    }

    private suspend fun sampleOnce(): SyncResult {
        val t1Elapsed = SystemClock.elapsedRealtime()
        val res = serverConfigApiSource.getServerTime()
        val t3Elapsed = SystemClock.elapsedRealtime()
        val rtt = t3Elapsed - t1Elapsed

        if (res is Result.Success) {
            val ts = res.data.timestamp
            if (isValidTimestamp(ts)) {
                if (rtt > MAX_RTT_MS) {
                    return SyncResult(ok = false, delayMs = rtt, serverTime = 0L, error = "RTT too large")
                }
                return SyncResult(ok = true, delayMs = rtt, serverTime = ts, t1Elapsed = t1Elapsed, t3Elapsed = t3Elapsed)
            }
        }
        // A failed call and an invalid timestamp both land here, and neither sets t1Elapsed or
        // t3Elapsed.
        return SyncResult(ok = false, delayMs = rtt, serverTime = 0L)
    }

    private fun isValidTimestamp(ts: Long): Boolean {
        // Only values greater than 10^12 pass, so zero and smaller numbers are rejected.
        return ts > 1_000_000_000_000L
    }

    private suspend fun updateBaseTime(serverTimeAtT2: Long, t1Elapsed: Long, t3Elapsed: Long) {
        // The server is assumed to have stamped its time at the midpoint of the round trip, so t1
        // 1000 and t3 1100 give 1050.
        val baseLocalElapsedRealtime = (t1Elapsed + t3Elapsed) / 2
        val nowWall = System.currentTimeMillis()
        val nowElapsed = SystemClock.elapsedRealtime()
        // This projects the current wall clock back to that midpoint, so the saved offset matches
        // the one initJob adds to the wall clock later.
        val wallAtT2 = nowWall - (nowElapsed - baseLocalElapsedRealtime)
        val updatedState = state.copy(
            baseServerTime = serverTimeAtT2,
            baseLocalElapsedRealtime = baseLocalElapsedRealtime,
            hasBase = true,
            lastSyncWallTime = nowWall
        )
        state = updatedState
        val offset = serverTimeAtT2 - wallAtT2
        appPreference.saveServerTimeOffset(offset)
        appPreference.saveLastSyncWallTime(updatedState.lastSyncWallTime)
        ReaderLogger.debug(TAG, "updateBaseTime: success. serverTimeAtT2=$serverTimeAtT2, wallTimeAtT2=$wallAtT2, Offset=$offset, RTT=${t3Elapsed - t1Elapsed}")
    }
}
