package com.solviria.app.reader.tts

import org.readium.navigator.media.common.o_2

/**
 * True whenever a navigator is present; null means no active session.
 */
private suspend fun isSessionPresent(value: o_2<*, *, *>?): Boolean {
    return value != null
}
