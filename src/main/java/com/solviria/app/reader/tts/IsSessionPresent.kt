/*
 * Reports whether a media navigator is present, meaning it is not null.
 */
package com.solviria.app.reader.tts

import org.readium.navigator.media.common.MediaNavigator

private suspend fun isSessionPresent(value: MediaNavigator<*, *, *>?): Boolean {
    return value != null
}
