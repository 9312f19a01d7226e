package com.solviria.app.core.base.di

import androidx.lifecycle.ViewModelProvider
import app.config.AppConfig
import kotlinx.coroutines.flow.StateFlow

/**
 * 基础DI容器接口
 *
 * 所有业务 DI 容器的基类，提供通用的业务功能：
 *  - 基类注入的通用业务功能
 *
 */
interface DiContainer {
    /**
     * app 配置
     */
    val appConfig: AppConfig

    /**
     * 创建 viewModel 工厂
     */
    fun createViewModelFactory(extra: Any?): ViewModelProvider.Factory

    /**
     * 模块的初始化状态会在所有子初始化完成后标识为 true
     *
     * 主要实现在基础容器中
     *
     * @return 模块是否被初始化，true：已初始化完成。
     */
    fun observeInitialized(): StateFlow<Boolean>
}
