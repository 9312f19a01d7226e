package com.solviria.app.core.env

import com.solviria.app.core.env.config.IEnvConfig

/**
 * 多环境管理器接口
 *
 * 定义多环境管理的核心功能
 */
interface EnvManager<T : IEnvConfig> {

    /**
     * 获取当前环境
     *
     * 在init()调用前也可以安全调用，会返回默认环境Pro
     */
    fun getCurrentEnv(): Environment

    /**
     * 获取name（key）对应的带环境前缀的name
     *
     * 在init()调用前也可以安全调用，会使用默认环境Pro
     */
    fun getNameWithEnvPrefix(name: String): String


    /**
     * 切换环境
     * - 仅通过 AppPreferences 持久化，不触发进程内热切换。
     * - 调用者需重启应用闭环生效。
     */
    suspend fun switchEnv(env: Environment)

}
