/*
 * Defines playback of a local audio file: prepare it by path or File, control playback, and
 * observe state and position flows.
 */
package com.solviria.feature.valnetro.impl.data.player

import java.io.File
import kotlinx.coroutines.flow.StateFlow

/**
 * Playback contract for the voice-clone feature.
 */
interface AudioPlayer {
    val state: StateFlow<PlayerState>
    val position: StateFlow<Float>

    fun prepare(filePath: String)
    fun prepare(file: File)
    fun play()
    fun pause()
    fun seekTo(position: Float)
    fun reset()
    fun release()
}
