/*
 * Converts each player state to the matching UI PlayState and forwards it downstream. Idle becomes
 * Stopped, Preparing becomes Loading, Completed becomes Ended, and an Error keeps its message.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice

import com.solviria.feature.valnetro.impl.data.player.PlayerState
import kotlinx.coroutines.flow.FlowCollector
import bririvo.PlayState

class PlayStateCollector(private val collector: FlowCollector<PlayState>) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        val playState = when (value) {
            PlayerState.Idle -> PlayState.Stopped
            PlayerState.Preparing -> PlayState.Loading
            is PlayerState.Playing -> PlayState.Playing
            is PlayerState.Paused -> PlayState.Paused
            PlayerState.Completed -> PlayState.Ended
            is PlayerState.Error -> PlayState.Error(value.message)
        }
        collector.emit(playState)
    }
}
