@file:JvmName("MultiRoleVoicePlanSummaryKt")

package com.solviria.app.reader.data.multirole.model

/**
 * 解析 SSML 兜底使用的 modelNumber。
 *
 * 逻辑：
 * - 取第一条 previewScripts 的 voiceEngine 作为整套计划的 TTS 引擎；
 * - 若没有预览脚本，或第一条脚本的 voiceEngine 为 null / 空白，返回 null，由上层退回默认引擎。
 */
fun MultiRoleVoicePlanSummary.resolveSsmlFallbackModelNumber(): String? {
    // Only the first script is consulted; a blank first engine yields null even when later scripts
    // name one.
    return previewScripts.firstOrNull()?.voiceEngine?.takeIf { engine -> engine.isNotBlank() }
}
