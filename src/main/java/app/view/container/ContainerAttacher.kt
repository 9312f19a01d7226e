/*
 * Remembers the nearest ContainerItem ancestor found on attach, so that detach notifies that same
 * item and then forgets it.
 */
package app.view.container

import android.view.ViewGroup

class ContainerAttacher {
    private var containerItem: ContainerItem? = null

    fun <T> attach(self: T) where T: ViewGroup, T: ContainerProvider {
        containerItem = attachToParent(self, self)
    }

    fun detach(self: ContainerProvider){
        detachFromParent(containerItem, self)
        containerItem = null
    }
}
