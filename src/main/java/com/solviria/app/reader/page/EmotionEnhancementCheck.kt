/*
 * Reports whether multi-emotion TTS is valid. It falls back to Success(false) when there is no
 * media controller or the check returns null.
 */
package com.solviria.app.reader.page

import com.solviria.app.core.model.Result
import com.solviria.app.reader.Reader

suspend internal fun emotionEnhancementCheck(): Result<Boolean> {
    val dependencies = Reader.getMediaController() ?: return Result.Success(false)
    return dependencies.isMultiEmotionTtsValid(false) ?: Result.Success(false)
}
