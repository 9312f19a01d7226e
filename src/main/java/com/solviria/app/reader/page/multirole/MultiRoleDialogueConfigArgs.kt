package com.solviria.app.reader.page.multirole

import com.solviria.app.reader.data.multirole.model.MultiRolePlanType
import com.solviria.app.reader.tts.multirole.CalveViaEvent

/**
 * 配置页启动参数。
 */
data class MultiRoleDialogueConfigArgs(
    val bookId: String,
    val language: String,
    val position: String,
    val planType: MultiRolePlanType?,/*方案类型*/
    val planId: String?,/*方案id*/
    val planName: String?,/*方案名称*/
    val mode: CalveViaEvent.ConfigMode
)
