package com.solviria.app.reader.tts.chunk

import org.readium.navigator.media.common.o_2

data object BufferingState : o_2.b_2.a_2 {
  /**
   * Prints as "Buffering" instead of the object's own name.
   */
  override fun toString(): String = "Buffering"
}
