/*
 * Holds a process-wide singleton that posts a new Event(Unit) on each emitEvent call.
 */
package com.solviria.app.reader.page.uistate

import androidx.lifecycle.MutableLiveData
import app.livedata.Event

object SingleEventChannel {
    private val mutableEvents = MutableLiveData<Event<Unit>>()
    val events: MutableLiveData<Event<Unit>> = mutableEvents

    fun emitEvent() {
        // Assigning value calls setValue, so this must run on the main thread.
        mutableEvents.value = Event(Unit)
    }
}
