/*
 * Suspends until the manager has initialized with the application context, so the environment read
 * afterwards reflects that initialization.
 */
package com.solviria.app.di

import android.content.Context
import com.solviria.app.core.env.Environment
import com.solviria.app.env.EnvManager

/**
 * 读取当前环境：先 [EnvManager.init] 初始化，再返回 [EnvManager.getCurrentEnv]。
 */
suspend fun currentEnvOf(
    envManager: EnvManager,
    appContext: Context
): Environment {
    envManager.init(appContext)
    return envManager.getCurrentEnv()
}
