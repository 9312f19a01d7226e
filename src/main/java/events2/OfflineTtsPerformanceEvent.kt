/*
 * Analytics event for offline TTS playback performance that carries an arbitrary metrics map and
 * starts disabled.
 */
package events2

import events.AnalyticsEvent

/**
 * 离线 TTS 放音性能统计事件（eventName 不带 EVENT_ 前缀）。
 * 注意：默认关闭（isEnabled=false）。
 */
class OfflineTtsPerformanceEvent(
    values: Map<String, Any?>
) : AnalyticsEvent {
    /**
     * Copies the caller's map, so later changes to it don't alter the event.
     */
    private val values: Map<String, Any?> = values.toMutableMap()
    /**
     * Declared var, so reporting can be switched on after construction.
     */
    override var isEnabled: Boolean = false
    override val eventName: String = "offline_tts_performance"
    /**
     * Hands out a fresh copy each call, so callers can't change the stored values.
     */
    override fun toParams(): Map<String, Any?> = values.toMutableMap()
}
