/*
 * Runs the background-file cleanup for a saved custom background by handing the app context and
 * the recent-images list to CustomBackgroundImageProcessor.cleanUnusedBackgroundFiles.
 */
package com.solviria.app.reader.preference

import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.reader.model.BackgroundImageState
import com.solviria.app.reader.utils.CustomBackgroundImageProcessor
import kotlinx.coroutines.CoroutineScope

private class SaveCustomBackgroundImageStateCacheCleanup(
    private val context: BaseApp,
    private val recentImages: List<BackgroundImageState>,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        CustomBackgroundImageProcessor.cleanUnusedBackgroundFiles(context, recentImages)
    }
}
