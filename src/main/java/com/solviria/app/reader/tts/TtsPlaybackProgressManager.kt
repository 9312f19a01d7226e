/*
 * Tracks the TTS reading position and speech speed, and turns them into played, remaining and
 * total durations exposed as a state flow. initialize stores the publication and starts two
 * coroutines. One follows the session navigator's token locator, sampled once per second; the
 * other follows the speed preference from the reading source's TTS init data. Each change of
 * locator or speed recomputes progress. Online chapters use character counts from the locator's
 * otherLocations and PlaybackTimeCalculator; other publications use the publication's
 * PlaybackProgressService. A missing publication, locator or speed yields EMPTY.
 */
package com.solviria.app.reader.tts

import app.log.ReaderLogger
import com.solviria.app.core.extensions.formatDuration
import com.solviria.app.reader.page.ReaderRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.readium.navigator.media.common.TextAwareMediaNavigator
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.publication.services.PlaybackProgressService
import reader.session.OnlineReadingSource
import reader.session.TtsReadingSource

/**
 * 管理 TTS 朗读进度信息的 Manager
 */
class TtsPlaybackProgressManager(
    private val coroutineScope: CoroutineScope,
    private val sessionFlow: StateFlow<MediaService.Session?>
) {

    /**
     * Set only by initialize; while it is null, every recomputation returns EMPTY.
     */
    private var publication: Publication? = null
    /**
     * Replaced on each initialize; the cancel helpers stop the previous job first, so only one
     * locator observer runs.
     */
    private var locatorJob: Job? = null
    private var speedJob: Job? = null

    /**
     * Used whenever the preferences report a null speed.
     */
    private val defaultSpeed = 1.0

    private val _currentSpeed = MutableStateFlow<Double?>(null)
    val currentSpeedFlow = _currentSpeed.asStateFlow()

    private val _currentTtsPlaybackLocator = MutableStateFlow<Locator?>(null)
    private val ttsPlaybackLocatorFlow = _currentTtsPlaybackLocator.asStateFlow()

    /**
     * Recomputes whenever either source emits; the lambda is suspending, so the IO fetch for
     * chapter length runs inside it. Eagerly starts collection at construction, and because both
     * sources start null, the first computed value is EMPTY.
     */
    val ttsPlaybackProgressDataFlow = combine(
        ttsPlaybackLocatorFlow,
        currentSpeedFlow
    ) { locator, speed ->
        getTtsPlaybackProgressData(locator, speed)
    }.stateIn(
        coroutineScope,
        SharingStarted.Eagerly,
        TtsPlaybackProgressData.EMPTY
    )

    /**
     * Calling it again cancels the earlier observers and resets the locator to initLocator before
     * the new ones start.
     */
    fun initialize(publication: Publication, initLocator: Locator?) {
        ReaderLogger.debug(
            "TtsPlaybackProgressManager",
            "init: initLocator=${initLocator?.toJSON()}"
        )
        this.publication = publication
        observeTtsPlaybackLocator(initLocator)
        observeCurrentSpeed()
    }

    /**
     * 清理播放状态
     */
    fun clearPlaybackState() {
        // The observer jobs keep running, so later emissions from them can set these values again.
        _currentTtsPlaybackLocator.value = null
        _currentSpeed.value = null
    }

    /**
     * 取消对朗读速度的监听
     */
    private fun cancelObserveCurrentSpeed() {
        ReaderLogger.debug("TtsPlaybackProgressManager", "cancelObserveCurrentSpeed")
        speedJob?.cancel()
        // Clearing the speed makes progress EMPTY until a new speed is read.
        _currentSpeed.value = null
    }

    /**
     * 取消对朗读 Locator 的监听
     */
    private fun cancelObserveTtsPlaybackLocator() {
        ReaderLogger.debug("TtsPlaybackProgressManager", "cancelObserveTtsPlaybackLocator")
        locatorJob?.cancel()
        _currentTtsPlaybackLocator.value = null
    }

    /**
     * 获取在线章节的播放进度数据
     * 章节信息存储在 Locator 的 otherLocations 中
     */
    private suspend fun getOnlineChapterProgressData(
        locator: Locator,
        currentSpeed: Double
    ): TtsPlaybackProgressData? {
        // A null return means the publication is not an online source, and the caller falls back
        // to PlaybackProgressService.
        val onlineRepo = ReaderRepository.getPublication() as? OnlineReadingSource ?: return null

        val onlineSource = onlineRepo.onlineChapterSource ?: return null

        val otherLocations = locator.locations.otherLocations
        // A missing chapterIndex falls back to chapterList.size, one past the last valid index.
        val currentChapterIndex = (otherLocations["chapterIndex"] as? Number)?.toInt() ?: onlineSource.chapterList.size
        val charOffsetInChapter = (otherLocations["charOffsetInChapter"] as? Number)?.toInt() ?: 0

        // 优先使用 otherLocations 中保存的全文长度，仅在未命中时 fallback 到异步获取
        val totalChapterTextLength = ((otherLocations["raldeVanTextLength"] as? Number)?.toInt())
            ?.takeIf { it > 0 }
            ?: withContext(Dispatchers.IO) {
                // Runs only when the stored length is missing or not positive; a null chapter or
                // textContent ends this function with null.
                onlineSource.getChapterContent(currentChapterIndex)?.textContent?.length
            } ?: return null

        // A null calculation also yields null, which sends the caller to the service path.
        val calculation = PlaybackTimeCalculator.calculate(totalChapterTextLength, charOffsetInChapter, currentSpeed)
            ?: return null
        return TtsPlaybackProgressData(calculation.playedMillis, calculation.remainingMillis, calculation.totalDurationMillis)
    }

    /**
     * 从给定的 Locator 和朗读速度中获取当前朗读进度信息
     */
    private suspend fun getTtsPlaybackProgressData(locator: Locator?, currentSpeed: Double?): TtsPlaybackProgressData {
        // Copied to a local so the null check smart-casts.
        val ttsPublication = publication
        if (ttsPublication == null) {
            ReaderLogger.error(
                "TtsPlaybackProgressManager",
                "getTtsPlaybackProgressData: currentPublication is null"
            )
            return TtsPlaybackProgressData.EMPTY
        }

        // A null locator is not logged, since it is the normal state before any position is known.
        if (locator == null) return TtsPlaybackProgressData.EMPTY

        if (currentSpeed == null) {
            ReaderLogger.error(
                "TtsPlaybackProgressManager",
                "getTtsPlaybackProgressData: currentSpeed is null"
            )
            return TtsPlaybackProgressData.EMPTY
        }

        // 在线书籍：使用字符数计算
        val onlineData = getOnlineChapterProgressData(locator, currentSpeed)
        if (onlineData != null) {
            return onlineData
        }

        // 非在线书籍：使用 PlaybackProgressService
        val ttsPlaybackProgressService = ttsPublication.findService(PlaybackProgressService::class)
            ?: return TtsPlaybackProgressData.EMPTY

        // All three values use the same speed, so they stay consistent with one another.
        val playedMillis = ttsPlaybackProgressService.getPlayedMillis(currentSpeed, locator)
        val remainingMillis = ttsPlaybackProgressService.getRemainingMillis(currentSpeed, locator)
        val totalDurationMillis = ttsPlaybackProgressService.getTotalDurationMillis(currentSpeed)

        return TtsPlaybackProgressData(playedMillis, remainingMillis, totalDurationMillis)
    }

    /**
     * 观察当前朗读速度的变化
     */
    private fun observeCurrentSpeed() {
        ReaderLogger.debug(
            "TtsPlaybackProgressManager",
            "observeCurrentSpeed"
        )
        // Stops the previous speed observer and clears the old speed before the new source is
        // read.
        cancelObserveCurrentSpeed()
        val ttsOnlineRepo = ReaderRepository.getPublication() as? TtsReadingSource

        // If the source is not a TtsReadingSource or has no ttsInitData, the speed stays null and
        // progress stays EMPTY.
        val readiumTtsInitData = ttsOnlineRepo?.ttsInitData ?: return

        val preferencesFlow = readiumTtsInitData.preferencesManager.preferences
        // Seeds the speed immediately so progress can be computed before the coroutine starts
        // collecting.
        _currentSpeed.value = preferencesFlow.value.speed ?: defaultSpeed
        speedJob = coroutineScope.launch {
            preferencesFlow.collect() {
                val currentSpeed = it.speed

                ReaderLogger.debug(
                    "TtsPlaybackProgressManager",
                    "observeCurrentSpeed: speed=$currentSpeed"
                )
                // For example, a preference with speed null stores 1.0.
                _currentSpeed.value = currentSpeed ?: defaultSpeed
            }
        }
    }

    /**
     * 观察会话对应的 TtsPlaybackLocator
     */
    private fun observeTtsPlaybackLocator(initLocator: Locator?) {
        ReaderLogger.debug(
            "TtsPlaybackProgressManager",
            "observeTtsPlaybackLocator"
        )
        cancelObserveTtsPlaybackLocator()
        // Shown until the first sampled navigator location arrives.
        _currentTtsPlaybackLocator.value = initLocator
        locatorJob = coroutineScope.launch {
            sessionFlow
                .flatMapLatest { session ->
                    val ttsPlaybackSession = session?.navigator as? TextAwareMediaNavigator<*, *, *>
                    // flatMapLatest drops the old session's location flow when the session
                    // changes. No session, or a navigator that is not text-aware, gives a flow
                    // holding only null.
                    ttsPlaybackSession?.location?.map {
                        it.tokenLocator
                    } ?: MutableStateFlow(null)
                }
                .sample(1000)
                .collect { locator ->
                    if(locator != null) {
                        // With sample(1000) upstream, this updates at most once per second; null
                        // values are skipped, so the last known position stays after a session
                        // ends.
                        _currentTtsPlaybackLocator.value = locator
                    }
                }
        }
    }

    companion object {}

    /**
     * Each duration defaults to -1, which EMPTY uses to mark unknown progress.
     */
    data class TtsPlaybackProgressData(
        val playedMillis: Long = -1,
        val remainingMillis: Long = -1,
        val totalDurationMillis: Long = -1,
    ) {
        /**
         * Each duration is formatted through formatDuration for log output.
         */
        override fun toString(): String {
            return "TtsPlaybackProgressData(played=${
                playedMillis.formatDuration()
            }, remaining=${remainingMillis.formatDuration()}, total=${
                totalDurationMillis.formatDuration()
            })"
        }

        companion object {
            // 三个时长均为默认值 -1
            val EMPTY = TtsPlaybackProgressData()
        }
    }
}
