package com.solviria.app.reader.tts.offline

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChangedBy

/**
 * Drops playback updates that repeat the previous state and playWhenReady, and debounces updates
 * in the [org.readium.navigator.media.common.o_2.b_2.d_2] state by 100 ms.
 */
internal fun Flow<org.readium.navigator.media.common.o_2.a_2?>.distinctPlaybackStates(): Flow<org.readium.navigator.media.common.o_2.a_2?> {
  // Only the state and playWhenReady pair counts as a change, so updates differing in other fields
  // are dropped.
  return distinctUntilChangedBy { playback -> playback?.state to playback?.playWhenReady }
    .debounce { playback ->
      if (playback?.state is org.readium.navigator.media.common.o_2.b_2.d_2) {
        // A 100 ms debounce lets a brief stay in this state be replaced by the next one before it
        // is emitted.
        100L
      } else {
        0L
      }
    }
}
