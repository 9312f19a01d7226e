/*
 * Playback states published by the player; Playing and Paused carry a position in milliseconds,
 * Error carries a description.
 */
package com.solviria.feature.valnetro.impl.data.player

sealed class PlayerState {
    object Idle : PlayerState()
    object Preparing : PlayerState()
    data class Playing(val currentPosition: Float) : PlayerState()
    data class Paused(val currentPosition: Float) : PlayerState()
    object Completed : PlayerState()
    data class Error(val message: String) : PlayerState()
}
