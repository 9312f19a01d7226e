/*
 * Supplies a single buffering state for the media navigator, which prints as "Buffering".
 */
package com.solviria.app.reader.tts.chunk

import org.readium.navigator.media.common.MediaNavigator

data object BufferingState : MediaNavigator.State.Buffering {
  override fun toString(): String = "Buffering"
}
