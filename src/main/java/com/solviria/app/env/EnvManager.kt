/*
 * Specializes the shared environment manager for EnvConfig by registering the three built-in
 * configs and using production as the fallback. It also exposes the current config's URLs as the
 * environment key and title.
 */
package com.solviria.app.env

import app.env.EnvConfigSource
import com.solviria.app.core.env.BaseEnvManager
import com.solviria.app.core.env.Environment
import com.solviria.app.core.preference.AppPreferences
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

class EnvManager(coreAppPreference: AppPreferences, ioDispatcher: CoroutineDispatcher = Dispatchers.IO) :
    BaseEnvManager<EnvConfig>(
        EnvConfig::class.java,
        coreAppPreference,
        ioDispatcher = ioDispatcher
    ), EnvConfigSource<EnvConfig> {

    /**
     * envKey is the web URL and envTitle is the report URL of whichever config is current, so both
     * values change when the environment is switched.
     */
    override val envKey: String get() = getCurrentEnvConfig().webUrl

    override val envTitle: String get() = getCurrentEnvConfig().elkReportUrl

    override fun registerDefaultConfigs(defaultEnvConfigMap: MutableMap<Environment, EnvConfig>) {
        defaultEnvConfigMap[Environment.PRO] = EnvConfig.getPro()
        defaultEnvConfigMap[Environment.PRE] = EnvConfig.getPre()
        defaultEnvConfigMap[Environment.TEST] = EnvConfig.getTest()
    }

    /**
     * Production is the default, the same instance that is registered under PRO above.
     */
    override fun createDefaultEnvConfig(): EnvConfig = EnvConfig.getPro()
}
