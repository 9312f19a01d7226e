/*
 * Maps each flow entry to its ordered step list, where displayIndex numbers the visible steps and
 * isTerminal marks the step that ends the flow. firstStep takes the head of that list. failedStep
 * builds a terminal CloneFailed step that belongs to no entry's list.
 */
package app.valnetro.flow

import com.solviria.feature.valnetro.api.ValneTroFlowEntry
import com.solviria.feature.valnetro.impl.page.cloneflow.presentation.ValneTroStepType

/**
 * 按入口算出该流程的步骤列表。
 */
fun ValneTroFlowEntry.stepItemsFor(): List<StepItem> = when (this) {
    // Cloning gets displayIndex -1, so step counting skips it; SaveCloneVoice follows with 4,
    // giving four numbered steps out of five.
    ValneTroFlowEntry.VoiceSampleRecord -> listOf(
        StepItem(ValneTroStepType.Intro, displayIndex = 1, isTerminal = false),
        StepItem(ValneTroStepType.VoiceSampleRecord, displayIndex = 2, isTerminal = false),
        StepItem(ValneTroStepType.VoiceSamplePreview, displayIndex = 3, isTerminal = false),
        StepItem(ValneTroStepType.Cloning, displayIndex = -1, isTerminal = false),
        StepItem(ValneTroStepType.SaveCloneVoice, displayIndex = 4, isTerminal = true),
    )
    ValneTroFlowEntry.MediaFileUpload -> listOf(
        StepItem(ValneTroStepType.MediaFilePick, displayIndex = 1, isTerminal = false),
        StepItem(ValneTroStepType.MediaFilePreview, displayIndex = 2, isTerminal = false),
        StepItem(ValneTroStepType.Cloning, displayIndex = -1, isTerminal = false),
        StepItem(ValneTroStepType.SaveCloneVoice, displayIndex = 3, isTerminal = true),
    )
    // These single-step entries start on their terminal step, so firstStep returns an item whose
    // isTerminal is true.
    ValneTroFlowEntry.SaveCloneVoice -> listOf(
        StepItem(ValneTroStepType.SaveCloneVoice, displayIndex = 1, isTerminal = true),
    )
    ValneTroFlowEntry.EditCloneVoice -> listOf(
        StepItem(ValneTroStepType.EditCloneVoice, displayIndex = 1, isTerminal = true),
    )
}

/** 取步骤列表中的第一个步骤。 */
fun ValneTroFlowEntry.firstStep(): StepItem = stepItemsFor()[0]

/** 失败终止步骤（CloneFailed，不在步骤列表中）。 */
fun ValneTroFlowEntry.failedStep(): StepItem =
    StepItem(ValneTroStepType.CloneFailed, displayIndex = -1, isTerminal = true)
