/*
 * Analytics event recorded when every domain-config probe fails, reporting the time zone and
 * failure reason.
 */
package events2

import events.AnalyticsEvent

/**
 * 用途：记录域名配置探测全部失败的场景。
 * 说明：
 * - timeZone：时区
 * - reason：失败原因
 */
data class DomainConfigProbeAllFailedEvent(
    private val timeZone: String,
    private val reason: String
) : AnalyticsEvent {
    override val isEnabled: Boolean = true
    override val eventName: String = "DOMAIN_CONFIG_PROBE_ALL_FAILED"
    /**
     * Both private fields are reported only through this map, keyed by their property names.
     */
    override fun toParams(): Map<String, Any?> = mapOf(
        "timeZone" to timeZone,
        "reason" to reason
    )
}
