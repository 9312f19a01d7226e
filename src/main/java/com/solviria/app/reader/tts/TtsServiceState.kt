package com.solviria.app.reader.tts

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** App-wide flag: true while a read-aloud session keeps the media service active. */
object TtsServiceState {
    private val serviceActiveState = MutableStateFlow(false)
    val serviceActive: StateFlow<Boolean> = serviceActiveState.asStateFlow()

    fun setServiceActive(active: Boolean) {
        serviceActiveState.value = active
    }
}
