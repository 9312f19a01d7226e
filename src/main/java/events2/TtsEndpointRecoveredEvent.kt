/*
 * Analytics event for a TTS endpoint leaving the open-circuit state, reporting base URL and TTS
 * host, with no reason field.
 */
package events2

import events.AnalyticsEvent

/**
 * TTS 域名从熔断状态恢复事件。
 */
data class TtsEndpointRecoveredEvent(
    private val baseUrl: String,
    private val ttsHost: String,
) : AnalyticsEvent {
    override val isEnabled: Boolean = true
    override val eventName: String = "TTS_ENDPOINT_RECOVERED"
    override fun toParams(): Map<String, Any?> = mapOf(
        "baseUrl" to baseUrl,
        "ttsHost" to ttsHost
    )
}
