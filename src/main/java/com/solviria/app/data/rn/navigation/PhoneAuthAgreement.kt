/*
 * Holds a process-wide flag for whether the phone auth agreement is accepted and exposes it
 * read-only. Each change is also pushed to the RN side as a native event.
 */
package com.solviria.app.data.rn.navigation

import com.solviria.rn.bridge.impl.RNNativeBridgeModule
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object PhoneAuthAgreement {
    private val acceptedState = MutableStateFlow(false)
    val acceptedFlow: StateFlow<Boolean> = acceptedState.asStateFlow()

    /**
     * Setting the value it already holds does nothing and emits no event; each call without a
     * traceId gets a new random one.
     */
    fun setAccepted(
        value: Boolean,
        traceId: String = UUID.randomUUID().toString(),
    ) {
        if (acceptedState.value == value) return
        acceptedState.value = value
        RNNativeBridgeModule.emitNativeEvent(
            eventName = "native:phoneAuthAgreementChanged",
            traceId = traceId,
            data = mapOf("accepted" to value),
        )
    }
}
