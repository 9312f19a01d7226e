/*
 * Models panel actions as a sealed interface, so a `when` over CalveViaEvent can be exhaustive
 * without an else branch; object events carry no data, while class events carry plan details or a
 * config mode.
 */
package com.solviria.app.reader.tts.multirole

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.data.multirole.model.MultiRoleVoicePlanSummary

sealed interface CalveViaEvent {
    data object PanelShown : CalveViaEvent
    data object PanelDismissed : CalveViaEvent
    data object EnableClick : CalveViaEvent
    data object RetryClick : CalveViaEvent

    data class SelectPlan(
        val planType: MultiRolePlanType,
        val planId: String
    ) : CalveViaEvent

    /**
     * All three plan fields default to null, so a caller may pass only the mode.
     */
    data class OpenConfigClick(
        val mode: ConfigMode,
        val planType: MultiRolePlanType? = null,
        val planId: String? = null,
        val planName: String? = null
    ) : CalveViaEvent

    data class PreviewPlanClick(
        val plan: MultiRoleVoicePlanSummary
    ) : CalveViaEvent

    /**
     * Nested, so callers reference it as CalveViaEvent.ConfigMode.
     */
    enum class ConfigMode {
        CREATE,
        EDIT
    }
}
