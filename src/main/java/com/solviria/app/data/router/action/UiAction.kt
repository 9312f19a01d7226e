/*
 * Closed set of UI actions, whose only case is Idle.
 */
package com.solviria.app.data.router.action

sealed class UiAction {
    object Idle : UiAction()
}
