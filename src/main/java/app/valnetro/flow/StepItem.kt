/*
 * One entry in a flow's step list: type, shown number and end flag.
 */
package app.valnetro.flow

import com.solviria.feature.valnetro.impl.page.cloneflow.presentation.ValneTroStepType

data class StepItem(
    val type: ValneTroStepType,
    val displayIndex: Int,
    val isTerminal: Boolean,
)
