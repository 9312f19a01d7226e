/*
 * Writes the new active selection to the debug log under the TtsViewModel tag.
 */
package com.solviria.app.reader.tts

import app.log.ReaderLogger
import calvevia.MultiRoleSelection

internal suspend fun logActiveTtsSelection(selection: MultiRoleSelection) {
    ReaderLogger.debug("TtsViewModel", "activeTtsSelection change: $selection")
}
