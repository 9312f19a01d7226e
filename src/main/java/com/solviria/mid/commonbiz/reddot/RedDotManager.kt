package com.solviria.mid.commonbiz.reddot

import com.solviria.mid.commonbiz.reddot.storage.RedDotStorage
import kotlinx.coroutines.flow.Flow

/**
 * 用于管理应用内所有红点状态的单例管理器。
 *
 * **使用前提:**
 * 1. **初始化**: 必须在使用前在一个适当的生命周期方法(例如: Application 或 Activity 的 onCreate)中调用 [initialize]。
 *    初始化时需要为红点状态的持久化提供一个 [RedDotStorage] 的具体实现。
 * 2. **定义结构**: 在应用设置时，使用 [getRegistrar] 获取注册器并注册父子关系与策略。
 * 3. **注册ID**: 将每个独立红点的唯一业务ID (例如 "home_new_content") 定义为常量，在UI和逻辑中共享。
 */
object RedDotManager {

    /**
     * Every other member throws if initialize has not run first.
     */
    private lateinit var engine: RedDotEngine

    /**
     * 初始化管理器。
     *
     * @param storage 红点状态存储的实现类实例。
     */
    fun initialize(storage: RedDotStorage) {
        // Calling initialize again replaces the engine and drops every registration and cached
        // flow.
        engine = RedDotEngine(storage)
    }

    /**
     * 获取用于注册红点树的 Registrar（对外只暴露注册能力）。
     */
    fun getRegistrar(): RedDotRegistrar = engine

    /**
     * 获取指定ID红点是否可见的响应式[Flow]。
     * @return 返回一个[Flow]<[Boolean]>，true表示可见（未被消费），false表示不可见（已被消费）。
     */
    fun observeVisible(id: String): Flow<Boolean> = engine.observeVisible(id)

    /**
     * 将指定ID的红点标记为已点击（消费）。
     */
    suspend fun markClicked(id: String) = engine.markClicked(id)
}
