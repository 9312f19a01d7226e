package events

/**
 * An ELK event: reported under eventName with toParams() as its value, and only while isEnabled
 * (see report.submit).
 */
interface AnalyticsEvent {
    val isEnabled: Boolean
    val eventName: String
    fun toParams(): Map<String, Any?>
}
