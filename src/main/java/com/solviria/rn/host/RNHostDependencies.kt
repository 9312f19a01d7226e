package com.solviria.rn.host

import com.solviria.rn.bridge.ActionHandler
import kotlinx.coroutines.flow.StateFlow

/**
 * RN 宿主运行时依赖。
 *
 * @param deviceIdProvider 原生侧设备标识提供者
 * @param appLanguageProvider app 语言代码提供者
 * @param readerThemeProvider 阅读器日夜模式状态流
 * @param bridgeHandler native <-> RN 的 action 处理器
 */
data class RNHostDependencies(
    val deviceIdProvider: suspend () -> String,
    val appLanguageProvider: () -> String,
    val readerThemeProvider: StateFlow<Boolean>,
    val bridgeHandler: ActionHandler,
)
