package app.view.container

import android.view.ViewGroup

/**
 * 容器提供者接口 - 提供容器视图实例
 */
interface ContainerProvider {
    /**
     * 获取容器视图
     * 返回容器视图实例，可能为null
     */
    val container: ViewGroup?
}
