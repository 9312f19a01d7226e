/*
 * Holds weak references to a ContainerProvider and a scroll view, so the tracker never keeps them
 * alive.
 */
package app.view.container

import android.view.ViewGroup
import java.lang.ref.WeakReference
import weakref.holds
import viewlookup.ContainerViewFinder

class ContainerTracker {
    private var containerRef = WeakReference<ContainerProvider?>(null)
    private var scrollViewRef = WeakReference<ViewGroup?>(null)

    fun getContainer(): ContainerProvider? {
        return containerRef.get()
    }

    fun setContainer(container: ContainerProvider) {
        containerRef = WeakReference(container)
    }

    fun setScrollView(scrollView: ViewGroup){
        scrollViewRef = WeakReference(scrollView)
    }

    fun resolveContainerView(owner: ViewGroup): ViewGroup? {
        // Falls back in order: the stored scroll view, then the provider's container, then
        // ContainerViewFinder searching from owner. A reference that has been collected counts as
        // null.
        return scrollViewRef.get() ?: getContainer()?.container ?: ContainerViewFinder.find(owner)
    }

    /**
     * 清除容器引用，仅当提供的容器与当前保存的容器匹配时
     * @param container 要清除的容器提供者
     */
    fun clearContainer(container: ContainerProvider) {
        if (containerRef.holds(container)) {
            containerRef.clear()
        }
    }
}
