/*
 * Delegates to `RNContainerNavigator.open` with the "reading.stats" scene and no params. The page
 * is not full screen and keeps its navigation bar.
 */
package com.solviria.app.data.rn.navigation

import android.content.Context
import com.solviria.rn.host.RNContainerNavigator
import com.solviria.rn.host.page.RNSceneParams

/**
 * 打开「阅读统计」(reading.stats)页面。
 */
object ReadingStatsNavigator {

    fun openReadingStats(context: Context) {
        RNContainerNavigator.open(
            context,
            sceneParams = RNSceneParams(
                scene = "reading.stats",
                fullScreen = false,
                hideNavigationBar = false,
                lightStatusBar = false,
            ),
        )
    }
}
