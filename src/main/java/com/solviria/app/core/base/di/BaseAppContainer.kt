/*
 * Base container that builds its shared tools lazily: a lifecycle manager, a scope on the Default
 * dispatcher under a SupervisorJob, and a single-thread dispatcher. Startup runs in two phases.
 * init first blocks the caller while the subclass adds initializers to a list that already holds
 * the lifecycle task, and runs each ContextInitializer or ContextSuspendInitializer in list order.
 * It then launches initBusinessLogic on the application scope, and only after that returns does it
 * set the initialized flow to true.
 */
package com.solviria.app.core.base.di

import android.content.Context
import app.config.AppConfig
import app.log.ReaderLogger
import com.solviria.app.core.base.di.task.AppLifecycleInitTask
import com.solviria.app.core.preference.AppPreferences
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import lifecycle.AppLifecycleManager
import startup.ContextInitializer
import startup.ContextSuspendInitializer
import startup.Initializer
import kotlin.coroutines.CoroutineContext

/**
 * 基础容器，主要提供了如下基础工具实例：
 * 1. 应用级别的生命周期管理
 * 2. 应用级别的协程 scope
 * 3. 全局单线程调度器
 * 4. app context
 * 5. app 配置
 * 6. corePreference：核心偏好设置中心
 */
abstract class BaseAppContainer(
    // 基础类，主要提供了如下基础工具实例：
    // applicationContext：App Context (应用级别的上下文)
    val appContext: Context,

    // AppConfig：应用统一配置
    final override val appConfig: AppConfig,

    // corePreference：核心偏好设置中心
    val coreAppPreference: AppPreferences,

    ) : DiContainer {

    /**
     * Uses the runtime subclass name, so log lines from init carry the concrete container's name.
     */
    protected val tag: String by lazy { this::class.java.simpleName }

    // region 基本工具

    /**
     * 创建应用级别的生命周期管理
     */
    val lifecycleManager: AppLifecycleManager by lazy { createLifecycleManager() }

    /**
     *  应用级别的协程scope
     */
    open val applicationScope: CoroutineScope by lazy { createApplicationScope() }

    /**
     * 全局单线程调度器
     */
    open val dispatcher: CoroutineContext by lazy { createDispatcher() }

    // endregion


    private val _initialized =
        MutableStateFlow(false) // 初始化具体流程因业务而异，如果子类模块想要标记初始化状态，可在其自身（模块容器）向外暴露 Flow<Boolean> 或其他订阅形式。
    /**
     * Read-only view handed out by observeInitialized; it starts false and is only ever set to
     * true.
     */
    private val initialized: StateFlow<Boolean> = _initialized.asStateFlow()

    /**
     * 容器模块的初始化状态会在所有子初始化完成后标识为 true
     * @return 模块是否被初始化，true：已初始化完成。
     */
    override fun observeInitialized(): StateFlow<Boolean> = initialized

    // region 基础注册初始化流程

    private val initializers: MutableList<Initializer> = mutableListOf(
            AppLifecycleInitTask(lifecycleManager)
        )

    private fun createLifecycleManager()= AppLifecycleManager()
    private fun createApplicationScope(): CoroutineScope {
        return CoroutineScope(SupervisorJob() + Dispatchers.Default)
    }

    private fun createDispatcher(): CoroutineDispatcher {
        return newSingleThreadContext("Global-Single-Thread-Dispatcher")
    }

    fun init(context: Context) {
        ReaderLogger.debug(tag, "initBaseAppContainer: runBlocking start")
        // Blocks the calling thread, which is the main thread when called from BaseApp.onCreate,
        // until every registered initializer has finished; entries that are neither initializer
        // kind are skipped.
        runBlocking {
            // Subclass additions come after AppLifecycleInitTask, so the lifecycle manager is
            // initialized before any of them run.
            registerInitializers(initializers)
            // 先创建实例，有些资源需要先初始化再执行init
            initializers.forEach { initializer ->
                when (initializer) {
                    is ContextInitializer -> { initializer.initialize(context) } // 基础同步初始化
                    is ContextSuspendInitializer -> { initializer.initSuspend(context) } // 基础挂起初始化
                }
            }
        }
        ReaderLogger.debug(tag, "initBaseAppContainer: runBlocking end")

        applicationScope.launch {
            ReaderLogger.debug(tag, "initBaseAppContainer: initBusinessLogic start")
            initBusinessLogic(context) // 业务初始化
            // Set only after initBusinessLogic returns normally, so observers never see true while
            // business setup is still running.
            _initialized.value = true
            ReaderLogger.debug(tag, "initBaseAppContainer completed")
        }
    }

    /**
     * 基类初始化流程注册，需要子类实现
     */
    protected abstract fun registerInitializers(initializers: MutableList<Initializer>)

    /**
     * 挂起业务初始化，需要子类实现
     */
    protected abstract suspend fun initBusinessLogic(context: Context)

    // endregion 基础注册初始化流程
}
