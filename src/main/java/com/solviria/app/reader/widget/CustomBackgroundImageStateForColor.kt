/*
 * Suspending wrapper that passes the context and state to
 * CustomBackgroundImageProcessor.renderAndSaveBackground and returns its result unchanged, adding
 * no logic of its own.
 */
package com.solviria.app.reader.widget

import android.content.Context
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor

internal suspend fun customBackgroundImageStateForColor(
    appContext: Context,
    nextState: BackgroundImageState
): BackgroundImageState =
    CustomBackgroundImageProcessor.renderAndSaveBackground(
        appContext,
        nextState
    )
