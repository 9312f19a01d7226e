/*
 * Analytics event emitted when the circuit for a TTS endpoint opens, recording the base URL, TTS
 * host and triggering reason.
 */
package events2

import events.AnalyticsEvent

/**
 * TTS 域名熔断打开事件，记录触发熔断的域名与原因。
 * eventName 为大写 snake 不带前缀。
 */
data class TtsEndpointCircuitOpenEvent(
    private val baseUrl: String,
    private val ttsHost: String,
    private val reason: String,
) : AnalyticsEvent {
    override val isEnabled: Boolean = true
    override val eventName: String = "TTS_ENDPOINT_CIRCUIT_OPEN"
    /**
     * All three constructor values are sent under keys matching their names.
     */
    override fun toParams(): Map<String, Any?> = mapOf(
        "baseUrl" to baseUrl,
        "ttsHost" to ttsHost,
        "reason" to reason
    )
}
