/*
 * Turns each player state into a Float position for the downstream collector. Playing and Paused
 * pass on their currentPosition, and every other state emits 0f, so the position resets.
 */
package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.savevoice

import com.solviria.feature.valnetro.impl.data.player.PlayerState
import kotlinx.coroutines.flow.FlowCollector

class PlayerPositionCollector(private val collector: FlowCollector<Float>) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        val position = when (value) {
            is PlayerState.Playing -> value.currentPosition.toFloat()
            is PlayerState.Paused -> value.currentPosition.toFloat()
            else -> 0f
        }
        collector.emit(position)
    }
}
