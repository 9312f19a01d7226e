/*
 * Contract for sending a UI action to whoever observes it.
 */
package com.solviria.app.data.router.action

interface UiActionDispatcher {
    fun dispatch(action: UiAction)
}
