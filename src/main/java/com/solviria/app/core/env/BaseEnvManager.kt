/*
 * Holds one module's active environment and its loaded configuration, while subclasses supply the
 * per-environment defaults and a fallback config. Before init finishes, the getters log an error
 * and return PRO and the subclass fallback instead of throwing. init runs on the IO dispatcher and
 * has the subclass fill envConfigMap. It then reads the saved environment, loads an
 * EnvConfigRepository for it, and only then sets initialized. switchEnv only persists a new choice
 * and leaves the loaded environment and configuration unchanged for this process.
 */
package com.solviria.app.core.env

import android.content.Context
import app.log.ReaderLogger
import com.solviria.app.core.env.config.EnvConfigRepository
import com.solviria.app.core.env.config.EnvConfigSource
import com.solviria.app.core.env.config.IEnvConfig
import com.solviria.app.core.preference.AppPreferences
import com.solviria.app.core.utils.KeyPrefixer
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 多环境管理器抽象基类
 *
 * 提供多环境管理的通用实现，子类只需实现特定于业务模块的配置
 *
 * @param T 环境配置类型，必须实现IEnvConfig接口
 */
abstract class BaseEnvManager<T : IEnvConfig>(
    private val type: Type,
    private val coreAppPreference: AppPreferences,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : EnvManager<T> {

    companion object {
        /**
         * This is the fallback for getCurrentEnv before init, and the default passed to
         * preferences when no environment is saved.
         */
        private val defaultEnv: Environment = Environment.PRO
    }

    // 使用懒加载获取日志TAG，只计算一次
    protected val logTag: String by lazy { javaClass.simpleName }

    // 环境配置映射表：每个环境对应相同类型的配置对象
    // 使用LinkedHashMap保持插入顺序
    private val envConfigMap = mutableMapOf<Environment, T>()

    // 当前环境配置仓库：设计为不可空，通过默认值机制确保永远不会抛异常
    private lateinit var currentEnvConfigRepository: EnvConfigSource<T>

    // 当前环境
    private var currentEnv: Environment = defaultEnv

    // 初始化标识：确保在init(application)调用后再返回配置
    @Volatile
    private var initialized: Boolean = false

    /**
     * 注册各个环境的默认配置
     *
     * @param defaultEnvConfigMap 环境配置映射表，调用者需要为每个环境填充对应的默认配置
     */
    protected abstract fun registerDefaultConfigs(defaultEnvConfigMap: MutableMap<Environment, T>)


    override fun getNameWithEnvPrefix(name: String): String {
        val currentEnv = getCurrentEnv()
        // Before init this prefixes the name with PRO's value "pro", because getCurrentEnv falls
        // back to PRO.
        val nameWithEnvPrefix = KeyPrefixer.withPrefix(name, currentEnv.value)
        ReaderLogger.debug(logTag, "getNameWithEnvPrefix nameNameWithEnvPrefix:$nameWithEnvPrefix")
        return nameWithEnvPrefix
    }


    /**
     * The check compares against the environment read at init (PRO before init), not against a
     * choice this method saved earlier.
     */
    override suspend fun switchEnv(env: Environment) {
        // 仅更新偏好
        if (env == currentEnv) {
            ReaderLogger.warn(logTag, "switchEnv: env not changed currentEnv=$currentEnv")
            return
        }
        coreAppPreference.saveEnvironment(env)
    }


    override fun getCurrentEnv(): Environment {
        // initialized is volatile and is written last in init, so reading true means currentEnv
        // and the repository are already set.
        return if (initialized) {
            currentEnv
        } else {
            ReaderLogger.error(logTag, "EnvManager.getCurrentEnv() called before init()")
            defaultEnv
        }
    }

    /**
     * 获取当前环境的配置
     *
     * 此实现为**防御式设计**：
     * 1. 如果在初始化前调用，会返回默认配置（defaultEnvConfig），不会抛异常
     * 2. 如果未初始化，会记录错误日志
     * 3. UI 层无需检查异常，可以安全地直接使用返回值
     *
     * @return 当前环境配置（如果未初始化，返回默认配置）
     */
    open fun getCurrentEnvConfig(): T {
        return if (initialized) {
            currentEnvConfigRepository.envConfig
        } else {
            ReaderLogger.error(logTag, "EnvManager.getCurrentEnvConfig() called before init()")
            // This path never reads the lateinit repository, so calling it before init cannot
            // throw UninitializedPropertyAccessException.
            createDefaultEnvConfig()
        }
    }

    /**
     * 创建默认环境配置，由子类实现
     *
     * @return 默认环境配置
     */
    protected abstract fun createDefaultEnvConfig(): T

    /**
     * 初始化环境管理器
     *
     * 加载当前环境的配置。
     * **IO 操作**：初始化在 ioDispatcher 上执行
     * **使用默认配置**：init 调用前可以安全使用 getCurrentEnvConfig() 等方法，会返回默认配置
     */
    open suspend fun init(context: Context): Unit = withContext(ioDispatcher) {
        // 先注册默认环境配置数据
        registerDefaultConfigs(envConfigMap)

        // 读取保存的环境，使用默认环境PRO兜底
        val savedEnv = coreAppPreference.getEnvironment(defaultEnv)
        // registerDefaultConfigs must add an entry for the saved environment, or the non-null
        // assertion below throws and init fails.
        currentEnv = savedEnv

        // 初始化当前环境配置仓库
        val targetEnvConfig: T = envConfigMap[savedEnv]!!
        val repository = EnvConfigRepository(savedEnv, type, targetEnvConfig)
        repository.loadEnvConfig()
        // The field is assigned only after loadEnvConfig returns, so it never holds a repository
        // that is still loading.
        currentEnvConfigRepository = repository

        // 标记为已初始化，此后获取环境配置仓库会返回目标环境配置仓库
        initialized = true

        ReaderLogger.info(
            logTag,
            "init env: $savedEnv, envConfig: ${currentEnvConfigRepository.envConfig}"
        )
    }
}
