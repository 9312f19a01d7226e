/*
 * Hands the background state to CustomBackgroundImageProcessor to render and save, and returns the
 * state it produces.
 */
package com.solviria.app.reader.preference

import android.content.Context
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor

internal fun withResolvedBaseColorForSource(
    context: Context,
    correctedState: BackgroundImageState
): BackgroundImageState {
    return CustomBackgroundImageProcessor.renderAndSaveBackground(context, correctedState)
}
