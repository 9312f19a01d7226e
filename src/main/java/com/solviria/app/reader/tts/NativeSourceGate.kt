package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Switch of the native source feature: it is offered only when [available] (debug build or a
 * registered native source token) and used only when the user also [enabled] it.
 */
object NativeSourceGate {
    private val availableState = MutableStateFlow(false)
    private val enabledState = MutableStateFlow(false)

    val available: StateFlow<Boolean> = availableState.asStateFlow()
    val enabled: StateFlow<Boolean> = enabledState.asStateFlow()

    /** Whether the native source is in use now: offered and switched on. */
    val isActive: Boolean
        get() = availableState.value && enabledState.value

    fun setAvailable(available: Boolean) {
        availableState.value = available
    }

    fun setEnabled(enabled: Boolean) {
        enabledState.value = enabled
    }
}
