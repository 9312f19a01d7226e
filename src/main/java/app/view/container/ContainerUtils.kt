/*
 * Walks up a view's parent chain to the first ancestor that implements ContainerItem, and uses it
 * to send attach and detach notifications for a child container.
 */
package app.view.container

import android.view.ViewGroup
import android.view.ViewParent

/**
 * 查找最近的容器项
 * @param searchStartPoint 开始搜索的视图
 * @return 找到的容器项，如果未找到则返回 null
 */
fun findContainerItem(searchStartPoint: ViewGroup): ContainerItem? {
    // The search starts from the parent, so searchStartPoint itself is never returned, even if it
    // is a ContainerItem.
    var parent: ViewParent? = searchStartPoint.parent
    while (parent != null) {
        if (parent is ContainerItem) {
            return parent
        }
        parent = parent.parent
    }
    return null
}

/**
 * 附加到最近的容器项
 * @param container 要附加的容器提供者
 * @param searchStartPoint 开始搜索的视图
 * @return 找到的容器项，如果未找到则返回 null
 */
fun attachToParent(container: ContainerProvider, searchStartPoint: ViewGroup): ContainerItem? {
    val containerItem = findContainerItem(searchStartPoint)
    containerItem?.onAttach(container)
    return containerItem
}

fun detachFromParent(parentContainerItem: ContainerItem?, childContainer: ContainerProvider) {
    parentContainerItem?.onDetach(childContainer)
}
