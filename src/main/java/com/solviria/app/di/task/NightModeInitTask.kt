/*
 * Startup step that applies the cached night-mode value. It reads the value from the config
 * repository, sets it on NightModeHelper, then calls the two ReaderPreference colour-mode getters,
 * night mode first.
 */
package com.solviria.app.di.task

import android.content.Context
import com.solviria.app.core.utils.NightModeHelper
import com.solviria.app.data.repository.config.IAppConfigRepository
import com.solviria.app.reader.preference.ReaderPreference
import kotlinx.coroutines.CoroutineScope
import startup.InitTask

/**
 * 夜间模式初始化 Task
 * 
 * 通过 IAppConfigRepository 读取夜间模式并同步到阅读器
 */
 class NightModeInitTask(
    private val applicationScope: CoroutineScope,
    private val appConfigRepository: IAppConfigRepository
) : InitTask {
    
    /**
     * Runs as an InitTask step; the helper is updated before either ReaderPreference getter is
     * called.
     */
    override suspend fun executeAsync(context: Context) {
        // 从缓存读取夜间模式
        val nightMode = appConfigRepository.getNightModeInCache()
        
        // 设置夜间模式到 NightModeHelper
        NightModeHelper.setDarkMode(nightMode)
        
        // 同步夜间模式到 Reader SDK 的 ReaderPreference
        ReaderPreference.getColorModeInNight()
        
        // 同步阅读器设置
        ReaderPreference.getColorMode()
    }
}
