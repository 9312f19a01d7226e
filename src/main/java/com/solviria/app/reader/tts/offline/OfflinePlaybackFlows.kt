package com.solviria.app.reader.tts.offline

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChangedBy

/**
 * Drops playback updates that repeat the previous state and playWhenReady, and debounces updates
 * in the [org.readium.navigator.media.common.MediaNavigator.State.Ready] state by 100 ms.
 */
internal fun Flow<org.readium.navigator.media.common.MediaNavigator.Playback?>.distinctPlaybackStates(): Flow<org.readium.navigator.media.common.MediaNavigator.Playback?> {
  // Only the state and playWhenReady pair counts as a change, so updates differing in other fields
  // are dropped.
  return distinctUntilChangedBy { playback -> playback?.state to playback?.playWhenReady }
    .debounce { playback ->
      if (playback?.state is org.readium.navigator.media.common.MediaNavigator.State.Ready) {
        // A 100 ms debounce lets a brief stay in this state be replaced by the next one before it
        // is emitted.
        100L
      } else {
        0L
      }
    }
}
