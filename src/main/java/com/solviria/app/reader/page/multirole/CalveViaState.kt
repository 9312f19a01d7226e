/*
 * Models the multi-role dialogue config panel as a closed set of display states. Parsing carries
 * progress and remaining-time text, Editable the source plan and config mode, and Error a message.
 */
package com.solviria.app.reader.page.multirole

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.tts.multirole.CalveViaEvent

/**
 * 多角色对白配置面板的展示状态。
 */
sealed class CalveViaState {
    object IdleState : CalveViaState()

    data object LoadingDetail : CalveViaState()

    data class Parsing(
        val progressPercent: Int,
        val remainingTimeText: String
    ) : CalveViaState()

    data class Editable(
        val sourcePlanType: MultiRolePlanType,
        val sourcePlanId: String,
        val mode: CalveViaEvent.ConfigMode
    ) : CalveViaState()

    data object RetryRequired : CalveViaState()

    data class Error(
        val message: String
    ) : CalveViaState()
}
