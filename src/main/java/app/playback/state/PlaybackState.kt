/*
 * A closed set of five playback states, so a when expression over it needs no else branch.
 */
package app.playback.state

sealed class PlaybackState {
    data object Playing : PlaybackState()
    data object Paused : PlaybackState()
    data object Stopped : PlaybackState()
    data object Loading : PlaybackState()
    data object Completed : PlaybackState()
}
