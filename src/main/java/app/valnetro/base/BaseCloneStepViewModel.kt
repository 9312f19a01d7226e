package app.valnetro.base

import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.feature.valnetro.impl.page.cloneflow.ValneTroFlowViewModel

/**
 * Base of the view models of the clone flow's steps: each holds the activity's flow view model,
 * which keeps the shared flow data and moves between the steps.
 */
abstract class BaseCloneStepViewModel(val flowViewModel: ValneTroFlowViewModel) : BaseViewModel()
