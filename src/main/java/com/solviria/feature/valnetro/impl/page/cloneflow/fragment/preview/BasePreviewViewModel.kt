/*
 * Backs a voice-sample preview step: on creation it reads the sample path from the flow view
 * model, checks the file, starts a background waveform load and prepares an audio player, or sends
 * the user back a step when no sample exists. The lazy player is in fact built while the property
 * initializers run, because playerState reads player.state before the init block calls
 * initSampleAudio. The waveform, player state and position are exposed as StateFlows for the
 * screen to collect. togglePlayback drives the player from its current state, and onCleared
 * releases it.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.preview

import android.content.Context
import androidx.lifecycle.viewModelScope
import app.log.ReaderLogger
import app.valnetro.base.BaseCloneStepViewModel
import com.solviria.feature.valnetro.impl.data.player.AudioPlayer
import com.solviria.feature.valnetro.impl.data.player.PlayerFactory
import com.solviria.feature.valnetro.impl.data.player.PlayerState
import com.solviria.feature.valnetro.impl.data.repository.clone.ValneTroDataSource
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel
import com.solviria.mid.mediaprocessor.MediaProcessorFactory
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

abstract class BasePreviewViewModel(
    flowViewModel: ValneTroFlowViewModel,
    private val appContext: Context,
    private val valneTroRepository: ValneTroDataSource,
) : BaseCloneStepViewModel(flowViewModel) {
    /**
     * 采样音频文件
     */
    private var audioFile: File? = null

    /**
     * 音频播放wave数据list
     */
    private val waveformState = MutableStateFlow(List(50) { 0 })
    val waveform: StateFlow<List<Int>> = waveformState.asStateFlow()

    /**
     * 播放器，提供prepare/play/pause等控制音频播放的能力
     */
    private val player: AudioPlayer by lazy { createPlayer() }

    /**
     * 播放器状态，控制播放/波形/进度条的显示状态
     */
    val playerState = player.state
    val progress = player.position

    init {
        initSampleAudio()
    }

    /**
     * 创建音频播放器
     */
    private fun createPlayer(): AudioPlayer {
        return PlayerFactory.create()
    }

    /**
     * 获取音频波形数据
     * @param path 音频文件路径
     */
    private fun loadAmplitudes(path:String) {
        ReaderLogger.debug(tag,"getAmplitudesData: path=$path")
        // Runs in viewModelScope, so the work is cancelled along with the view model; any
        // exception is logged and the waveform keeps its last value.
        viewModelScope.launch {
            try {
                val processor = MediaProcessorFactory.getProcessor()
                // 1. 加载音频 并解析波形数据
                val mediaResult = processor.process(path)
                // 2. 计算波形百分数值
                val rawData = mediaResult.toPercentages(-60.0f)
                // 3. 交给UI层
                rawData.toList().let {
                    ReaderLogger.debug(tag,"getAmplitudesData: waveformDataList=$it")
                    waveformState.value = it
                }
            } catch (e: Exception) {
                ReaderLogger.error(tag,"getAmplitudesData: failed exception=${e.message}")
            }
        }
    }

    /**
     * 初始化采样音频
     */
    private fun initSampleAudio() {
        val sampleAudioPath = flowViewModel.uiState.value.sampleAudioPath
        ReaderLogger.info(tag,"init: sampleAudioPath=$sampleAudioPath")
        // A null or empty path and a missing file end the same way: back to the previous step,
        // with no waveform load and no prepare.
        if (sampleAudioPath.isNullOrEmpty()) {
            ReaderLogger.error(tag,"init: sampleAudioPath is null or empty")
            showSampleMissing()
            return
        }
        val file = File(sampleAudioPath)
        if (!file.exists()) {
            ReaderLogger.error(tag,"init: audioFile not exists")
            showSampleMissing()
            return
        }
        audioFile = file
        ReaderLogger.info(tag,"init: audioFile=${file.absolutePath}, length=${file.length()}, canRead=${file.canRead()}")

        // The waveform load is launched asynchronously, so prepare runs without waiting for it. A
        // prepare failure is only logged; togglePlayback re-prepares when the player reports Error
        // or Idle.
        loadAmplitudes(sampleAudioPath)
        try {
            player.prepare(file)
        } catch (e: Exception) {
            ReaderLogger.error(tag,"init: prepare preview audio failed", e)
        }
    }

    /**
     * 点击下一步按钮
     */
    /**
     * Without a sample there is nothing to preview: back to the step that makes one.
     */
    private fun showSampleMissing() {
        flowViewModel.goToPrevStep()
    }

    open fun onNextStepClick() {
        ReaderLogger.debug(tag,"handleClickNextStepBtn")
        flowViewModel.goToNextStep()
    }

    /**
     * 播放/暂停音频播放
     */
    fun togglePlayback() {
        val currentState = player.state.value
        ReaderLogger.info(tag,"togglePlayback: currentState=$currentState")
        // Example: Playing pauses; Error or Idle re-prepares from audioFile when one is set and
        // then plays; Preparing, Paused and Completed go straight to play.
        when (currentState) {
            is PlayerState.Playing -> player.pause()
            is PlayerState.Error, PlayerState.Idle -> {
                // 强制预备播放
                audioFile?.let {
                    ReaderLogger.info(tag,"togglePlayback: re-prepare preview audio=${it.absolutePath}")
                    player.prepare(it)
                }
                player.play()
            }

            else -> player.play()
        }
    }

    /**
     * The player lives as long as this view model, so it is released here.
     */
    override fun onCleared() {
        super.onCleared()
        ReaderLogger.info(tag,"onCleared")
        // 释放播放器资源
        player.release()
    }
}
