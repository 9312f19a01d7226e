/*
 * Receives reader theme changes and asks the config repository to force a night-mode update only
 * when the reader's dark state differs from the app's current night mode. The check runs inside a
 * coroutine on the supplied scope.
 */
package com.solviria.app.moduleaccessor.reader.communicator

import android.content.Context
import com.solviria.app.core.utils.NightModeHelper
import com.solviria.app.data.repository.config.AppConfigRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.model.ReaderTheme
import app.reader.service.ColorModeListener

/**
 * 阅读器配置桥接实现
 * 负责将阅读器的配置变化事件转发给AppConfigRepository
 */
class AppConfigCommunicator(
    private val appContext: Context,
    private val applicationScope: CoroutineScope,
    private val appConfigRepository: AppConfigRepository,
) : ColorModeListener {

    override fun onColorModeChangeInReader(colorMode: ReaderTheme) {
        // The caller returns at once, and the comparison and notify happen later on
        // applicationScope.
        applicationScope.launch {
            val isNightNow = NightModeHelper.isDarkModeEnabled(appContext)
            val isDarkInReader = colorMode.isDark
            // When both are dark or both are light, nothing is forced. For example, a night app
            // with a dark reader theme gives true == true, so it skips.
            if (isNightNow == isDarkInReader) {
                ReaderLogger.debug(
                    TAG,
                    "onColorModeChangeInReader:skip, color mode unchanged, isNightNow=$isNightNow"
                )
                return@launch
            }
            ReaderLogger.debug(
                TAG,
                "onColorModeChangeInReader:notify! isNightNow=$isNightNow isDarkInReader=$isDarkInReader"
            )
            // This is reached only on a mismatch, such as a light app with a dark reader theme.
            appConfigRepository.notifyNightModeChangeForce()
        }
    }

    companion object {
        private const val TAG = "AppConfigCommunicator"
    }
}
