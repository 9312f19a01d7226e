/*
 * Gives each step type a singleton step object, and toCloneStep maps a type back to that object.
 * The mapping is one-to-one in both directions, so a state holding a step can always recover its
 * type and the reverse. Flow state compares steps only through stepType, so two different step
 * objects with the same type would count as the same step.
 */
package app.valnetro.flow

import com.solviria.feature.valnetro.impl.page.cloneflow.presentation.ValneTroStepType

/**
 * Each step object maps to one ValneTroStepType; the flow state matches steps by that type, not
 * by object.
 */
sealed class CloneStep {
    /**
     * Step lists and ValneTroFlowState compare this value with StepItem.type; it is the only link
     * from a step object to the flow.
     */
    abstract val stepType: ValneTroStepType

    /**
     * Prints the simple class name, e.g. CloningStep, instead of the default object identity
     * string.
     */
    override fun toString(): String = this::class.java.simpleName

    object IntroStep : CloneStep() {
        override val stepType = ValneTroStepType.Intro
    }
    object MediaFilePickStep : CloneStep() {
        override val stepType = ValneTroStepType.MediaFilePick
    }
    object MediaFilePreviewStep : CloneStep() {
        override val stepType = ValneTroStepType.MediaFilePreview
    }
    object VoiceSampleRecordStep : CloneStep() {
        override val stepType = ValneTroStepType.VoiceSampleRecord
    }
    object VoiceSamplePreviewStep : CloneStep() {
        override val stepType = ValneTroStepType.VoiceSamplePreview
    }
    object CloningStep : CloneStep() {
        override val stepType = ValneTroStepType.Cloning
    }
    object SaveCloneVoiceStep : CloneStep() {
        override val stepType = ValneTroStepType.SaveCloneVoice
    }
    object EditCloneVoiceStep : CloneStep() {
        override val stepType = ValneTroStepType.EditCloneVoice
    }
    object CloneFailedStep : CloneStep() {
        override val stepType = ValneTroStepType.CloneFailed
    }
}

/** The step object of this step type. */
fun ValneTroStepType.toCloneStep(): CloneStep = when (this) {
    // The when has no else branch, so it must cover every step type; a new type needs a branch
    // here before the code compiles.
    ValneTroStepType.Intro -> CloneStep.IntroStep
    ValneTroStepType.MediaFilePick -> CloneStep.MediaFilePickStep
    ValneTroStepType.MediaFilePreview -> CloneStep.MediaFilePreviewStep
    ValneTroStepType.VoiceSampleRecord -> CloneStep.VoiceSampleRecordStep
    ValneTroStepType.VoiceSamplePreview -> CloneStep.VoiceSamplePreviewStep
    ValneTroStepType.Cloning -> CloneStep.CloningStep
    ValneTroStepType.SaveCloneVoice -> CloneStep.SaveCloneVoiceStep
    ValneTroStepType.EditCloneVoice -> CloneStep.EditCloneVoiceStep
    ValneTroStepType.CloneFailed -> CloneStep.CloneFailedStep
}
