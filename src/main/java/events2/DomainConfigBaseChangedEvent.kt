/*
 * Analytics event reporting a switch of the domain-config base URL, carrying the previous base and
 * the newly adopted one.
 */
package events2

import events.AnalyticsEvent

/**
 * 用途：记录域名配置基址切换（上一个 -> 当前）。
 * 说明：
 * - lastBaseUrl：切换前的基址
 * - currentBaseUrl：切换后采用的基址
 */
data class DomainConfigBaseChangedEvent(
    private val lastBaseUrl: String,
    private val currentBaseUrl: String
) : AnalyticsEvent {
    override val isEnabled: Boolean = true
    override val eventName: String = "DOMAIN_CONFIG_BASE_CHANGED"
    /**
     * The private URLs leave the event only through this map, under keys matching their property
     * names.
     */
    override fun toParams(): Map<String, Any?> = mapOf(
        "lastBaseUrl" to lastBaseUrl,
        "currentBaseUrl" to currentBaseUrl
    )
}
