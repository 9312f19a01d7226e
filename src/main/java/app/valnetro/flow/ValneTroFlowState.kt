/*
 * Tracks the current step within the step list of an entry and derives the shown step number and
 * the total; e.g. MediaFileUpload has indices 1, 2, -1, 3, so the total is 3.
 */
package app.valnetro.flow

import com.solviria.feature.valnetro.api.ValneTroFlowEntry

data class ValneTroFlowState(
    val entry: ValneTroFlowEntry,
    val currentStep: CloneStep,
    val isGoToNextStep: Boolean = true,
) {
    /**
     * Rebuilt from entry whenever the state is constructed, including through copy, so it always
     * matches the current entry.
     */
    private val stepItems = entry.stepItemsFor()

    /** 当前步骤的 displayIndex（-1 表示 Cloning 这类不独立显示编号的步骤；不在步骤列表中时为 0） */
    val currentStepIndex: Int
        get() = stepItems.firstOrNull { it.type == currentStep.stepType }?.displayIndex ?: 0

    /** 流程中实际分配了编号的「可见步骤」总数 */
    val displayedStepCount: Int
        get() = stepItems.filter { it.displayIndex > 0 }.map { it.displayIndex }.toSet().size
}
