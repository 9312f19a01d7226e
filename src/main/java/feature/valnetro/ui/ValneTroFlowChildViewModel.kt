package feature.valnetro.ui

import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel
import app.valnetro.base.BaseCloneStepViewModel

/**
 * 持有 [ValneTroFlowViewModel] 的子级 ViewModel。
 */
class ValneTroFlowChildViewModel(flowViewModel: ValneTroFlowViewModel) : BaseCloneStepViewModel(flowViewModel)
