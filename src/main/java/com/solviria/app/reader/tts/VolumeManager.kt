/*
 * Fades playback volume linearly from 1 to 0 over a given duration in a coroutine on the supplied
 * scope, reporting each step to one listener as a 0–1 float. The fade loop and the stop, restore
 * and release calls share the isVolumeReducing flag; each of those calls clears it and cancels the
 * job, ending a fade early. Release also drops the listener, so one must be set again before a
 * later fade's steps are heard.
 */
package com.solviria.app.reader.tts

import app.log.ReaderLogger
import androidx.core.math.MathUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VolumeManager(
    private val coroutineScope: CoroutineScope
) {
    
    // 音量控制相关字段
    private var initialVolume: Int = 0
    private var isVolumeReducing = false
    private var volumeReductionJob: Job? = null
    private var targetVolume: Float = 1.0f // 当前媒体流音量（0.0 - 1.0）
    private var volumeListener: ((Float) -> Unit)? = null
    
    fun startLinearVolumeReduction(initialVolume: Int, durationMs: Long) {
        // A second call during a fade is ignored rather than restarting it.
        if (isVolumeReducing) {
            ReaderLogger.debug(LOG_TAG, "音量降低已在进行中")
            return
        }
        
        // 存储初始系统音量
        try {
            this.initialVolume = initialVolume
            ReaderLogger.debug(LOG_TAG, "开始音量降低，初始系统音量：$initialVolume")
        } catch (e: Exception) {
            ReaderLogger.error(LOG_TAG, "获取初始系统音量失败：${e.message}")
            this.initialVolume = 0
        }
        
        ReaderLogger.debug(LOG_TAG, "开始线性降低音量，持续时间：${durationMs}ms")
        isVolumeReducing = true
        
        volumeReductionJob?.cancel()
        volumeReductionJob = coroutineScope.launch {
            val startTime = System.currentTimeMillis()
            val stepInterval = 100L // 每次更新间隔100ms
            
            // Steps every 100 ms; with 2000 ms, at 500 ms elapsed the progress is 0.25 and the
            // volume 0.75.
            while (isVolumeReducing && (System.currentTimeMillis() - startTime) < durationMs) {
                val elapsedTime = System.currentTimeMillis() - startTime
                val progress = elapsedTime.toFloat() / durationMs.toFloat()
                val drop = 1.0f * MathUtils.clamp(progress, 0.0f, 1.0f)
                targetVolume = 1.0f - drop
                volumeListener?.invoke(targetVolume)
                
                ReaderLogger.debug(LOG_TAG, "音量降低进度：${(progress * 100).toInt()}%，当前音量：$targetVolume")
                delay(stepInterval)
            }
            
            // Reaching the duration snaps volume to exactly 0, since every loop step stops short
            // of it; a cancelled fade skips this.
            if (isVolumeReducing) {
                targetVolume = 0.0f
                volumeListener?.invoke(targetVolume)
                ReaderLogger.debug(LOG_TAG, "音量降低完成，当前音量：$targetVolume")
            }
            
            isVolumeReducing = false
        }
    }
    
    fun stopVolumeControl() {
        ReaderLogger.debug(LOG_TAG, "停止音量控制")
        volumeReductionJob?.cancel()
        isVolumeReducing = false
    }
    
    fun restoreVolume() {
        ReaderLogger.debug(LOG_TAG, "立即恢复音量")
        volumeReductionJob?.cancel()
        isVolumeReducing = false
        
        // Unlike stop, restore reports full volume to the listener at once.
        targetVolume = 1.0f
        volumeListener?.invoke(targetVolume)
        ReaderLogger.debug(LOG_TAG, "音量已恢复到：$targetVolume")
    }
    
    /**
     * @param listener 音量变化监听器
     */
    fun setVolumeListener(listener: (Float) -> Unit) {
        // Replaces any previous listener; only one is kept.
        volumeListener = listener
    }
    
    fun release() {
        volumeReductionJob?.cancel()
        isVolumeReducing = false
        volumeListener = null
    }
    
    companion object {
        private const val LOG_TAG = "VolumeManager"
    }
}
