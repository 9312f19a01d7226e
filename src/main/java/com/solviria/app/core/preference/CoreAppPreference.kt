/*
 * Stores app-level settings in a DataStore named "core_app_pref": the environment, console and
 * file log switches, a chunked TTS flag, and the TTS server config, custom host and port. Each
 * setting is a delegated DataStorePreference property. Reads run on the injected dispatcher (IO by
 * default), and a key that was never written comes back as null. The environment read is the
 * exception: it falls back to the caller's default instead. Writes call set directly, so a getter
 * only sees a value after its matching setter has been called.
 */
package com.solviria.app.core.preference

import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.DataStorePreference
import com.solviria.app.core.env.Environment
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 核心应用配置存储
 */
class CoreAppPreference(
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : DataStoreOwner("core_app_pref"), AppPreferences {

    /**
     * 环境配置
     */
    private val envValue: DataStorePreference<String> by stringPreference()

    /**
     * 控制台日志
     */
    private val consoleLogEnabled: DataStorePreference<Boolean> by booleanPreference()

    /**
     * 文件日志
     */
    private val fileLogEnabled: DataStorePreference<Boolean> by booleanPreference()

    /**
     * 分块 TTS 是否启用
     */
    private val chunkTtsEnabledLocal: DataStorePreference<Boolean> by booleanPreference()

    /**
     * TTS 服务器配置
     */
    private val ttsServerConfig: DataStorePreference<String> by stringPreference()

    /**
     * TTS 服务器自定义域名
     */
    private val ttsServerCustomHost: DataStorePreference<String> by stringPreference()

    /**
     * TTS 服务器自定义端口
     */
    private val ttsServerCustomPort: DataStorePreference<String> by stringPreference()

    /**
     * 获取环境配置，无法解析时返回默认环境
     */
    override suspend fun getEnvironment(defaultEnvironment: Environment): Environment {
        // The stored string is parsed with Environment.fromValue. If nothing was saved, the
        // default's own value is parsed instead. If parsing gives null, for example because the
        // stored value is unrecognised, the default is returned, so the result is never null.
        return withContext(ioDispatcher) {
            Environment.fromValue(envValue.get() ?: defaultEnvironment.value) ?: defaultEnvironment
        }
    }

    /**
     * 保存环境配置
     */
    override suspend fun saveEnvironment(env: Environment) {
        // Unlike getEnvironment, this write is not wrapped in withContext(ioDispatcher), so it
        // runs in the caller's coroutine context. The same holds for every setter below.
        envValue.set(env.value)
    }

    /**
     * 保存分块 TTS 是否启用
     */
    override suspend fun setChunkTtsEnabledLocal(enabled: Boolean) {
        chunkTtsEnabledLocal.set(enabled)
    }

    /**
     * 设置控制台日志开关
     */
    override suspend fun setConsoleLogEnabled(enabled: Boolean) {
        consoleLogEnabled.set(enabled)
    }

    /**
     * 设置文件日志开关
     */
    override suspend fun setFileLogEnabled(enabled: Boolean) {
        fileLogEnabled.set(enabled)
    }

    /**
     * 保存 TTS 服务器配置
     */
    override suspend fun setTtsServerConfig(config: String) {
        ttsServerConfig.set(config)
    }

    /**
     * 保存 TTS 服务器自定义域名
     */
    override suspend fun setTtsServerCustomHost(host: String) {
        ttsServerCustomHost.set(host)
    }

    /**
     * 保存 TTS 服务器自定义端口
     */
    override suspend fun setTtsServerCustomPort(port: String) {
        ttsServerCustomPort.set(port)
    }

    /**
     * 获取分块 TTS 是否启用
     */
    override suspend fun getChunkTtsEnabledLocal(): Boolean? {
        // A null result means the flag was never saved, and the caller must pick its own default.
        // The log switch getters below follow the same rule.
        return withContext(ioDispatcher) {
            chunkTtsEnabledLocal.get()
        }
    }

    /**
     * 获取控制台日志开关
     */
    override suspend fun getConsoleLogEnabled(): Boolean? {
        return withContext(ioDispatcher) {
            consoleLogEnabled.get()
        }
    }

    /**
     * 获取文件日志开关
     */
    override suspend fun getFileLogEnabled(): Boolean? {
        return withContext(ioDispatcher) {
            fileLogEnabled.get()
        }
    }

    /**
     * 获取 TTS 服务器配置
     */
    override suspend fun getTtsServerConfig(): String? {
        return withContext(ioDispatcher) {
            ttsServerConfig.get()
        }
    }

    /**
     * 获取 TTS 服务器自定义域名
     */
    override suspend fun getTtsServerCustomHost(): String? {
        return withContext(ioDispatcher) {
            ttsServerCustomHost.get()
        }
    }

    /**
     * 获取 TTS 服务器自定义端口
     */
    override suspend fun getTtsServerCustomPort(): String? {
        // The port is kept as a String and returned exactly as saved, for example "8080" comes
        // back unchanged. No numeric parsing or range check happens here.
        return withContext(ioDispatcher) {
            ttsServerCustomPort.get()
        }
    }
}
