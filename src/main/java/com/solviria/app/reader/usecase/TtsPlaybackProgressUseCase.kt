/*
 * Keeps a TTS playback progress value for the reader UI and estimates it locally while the menu is
 * open. The init block combines the menu-expanded and is-playing states. Opening the menu reloads
 * progress from the media service. If playback is also running, a one-second ticker advances the
 * played time and shrinks the remaining time on its own. init() must be called separately to
 * follow the service's progress and playback-rate flows, and whichever source writes progressState
 * last wins.
 */
package com.solviria.app.reader.usecase

import app.log.ReaderLogger
import com.solviria.app.reader.page.ReaderRepository
import com.solviria.app.reader.tts.TtsPlaybackProgressManager.TtsPlaybackProgressData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * tts播放进度管理器
 *
 */
internal class TtsPlaybackProgressUseCase(
    private val scope: CoroutineScope,
    private val isMenuExpandedFlow: StateFlow<Boolean>,
) {
    companion object {
        /** 播放进度检测间隔 */
        private const val PROGRESS_CHECK_INTERVAL_MS = 1000L
    }

    // 播放进度更新Job
    private var tickerJob: Job? = null

    /**
     * Written by fetchInitialProgress, the ticker and the service-progress collector, so each of
     * them can replace the others' value.
     */
    private val progressState = MutableStateFlow(TtsPlaybackProgressData())
    val progress = progressState.asStateFlow()

    // 当前播放状态
    private val isPlayingFlow = ReaderRepository.mediaService.isPlaying.stateIn(
        scope = scope,
        started = SharingStarted.Eagerly,
        initialValue = false
    )

    // 根据菜单展开状态和播放状态控制进度计时器
    init {
        // collect handles one emission at a time, so the 500 ms delay below postpones the reaction
        // to every menu or playing change.
        scope.launch {
            // 使用 combine 同时监听两个 Flow 的变化
            combine(
                flow = isMenuExpandedFlow,
                flow2 = isPlayingFlow
            ) { isMenuExpanded, isPlaying ->
                // 返回 Pair 包含两个状态值
                isMenuExpanded to isPlaying
            }.collect { (isMenuExpanded, isPlaying) ->
                // 监听菜单展开状态和播放状态
                delay(500)
                if (isMenuExpanded) {
                    // Progress is reloaded even when playback is paused, so opening the menu still
                    // shows the service's current value.
                    fetchInitialProgress()
                }
                if (isMenuExpanded && isPlaying) {
                    // 如果菜单展开并且正在播放    则开始定时获取播放进度
                    startTicker()
                } else {
                    // 否则停止定时获取播放进度
                    stopTicker()
                }
            }
        }
    }

    /**
     * 获取初始进度数据
     */
    private fun fetchInitialProgress() {
        // 从服务获取当前播放进度
        val initialProgress = ReaderRepository.mediaService.progress.value
        ReaderLogger.debug("TtsPlaybackProgressUseCase", "fetchInitialProgress: initialProgress=$initialProgress")
        progressState.value = initialProgress.copy()
    }

    /**
     * 启动定时器获取播放进度
     */
    private fun startTicker() {
        ReaderLogger.debug("TtsPlaybackProgressUseCase", "startTicker")

        // 已经在定时获取播放进度了
        if (tickerJob?.isActive == true) return

        tickerJob = scope.launch {
            // 定时获取播放进度
            while (isActive) {
                delay(PROGRESS_CHECK_INTERVAL_MS)
                // Example: played 5000 and remaining 500 become played 6000 and remaining 0,
                // because the subtraction is clamped at zero.
                progressState.update { oldProgress ->
                    oldProgress.copy(
                        playedMillis = oldProgress.playedMillis + PROGRESS_CHECK_INTERVAL_MS,
                        remainingMillis = (oldProgress.remainingMillis - PROGRESS_CHECK_INTERVAL_MS)
                            .coerceAtLeast(0L)
                    )
                }
            }
        }
    }

    /**
     * 停止定时器获取播放进度
     */
    private fun stopTicker() {
        ReaderLogger.debug("TtsPlaybackProgressUseCase", "stopTicker")

        // Clearing the reference lets the next startTicker pass its guard and launch a fresh loop.
        tickerJob?.cancel()
        tickerJob = null
    }

    //region 初始化处理
    fun init() {
        ReaderLogger.debug("TtsPlaybackProgressUseCase", "init")

        // 监听语速变化
        scope.launch {
            // After each speed change, waits 500 ms and then replaces the local estimate with the
            // service's current progress.
            ReaderRepository.mediaService.playbackRate.collect { speed ->
                ReaderLogger.debug("TtsPlaybackProgressUseCase", "collect currentSpeedFlow speed=$speed")

                // 语速变化时，重新获取一下播放进度
                delay(500)
                fetchInitialProgress()
            }
        }


        // 监听播放进度数据
        scope.launch {
            // EMPTY emissions are skipped, so a blank value never overwrites the progress already
            // shown.
            ReaderRepository.mediaService.progress.collect { progressData ->
                if (progressData == TtsPlaybackProgressData.EMPTY) return@collect

                // 更新进度数据
                progressState.value = progressData.copy()
            }
        }
    }
    //endregion
}
