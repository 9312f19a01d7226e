/*
 * Inputs for creating a MyVoiceItemActionDelegate; isNightMode is null unless given.
 */
package app.valnetro.myvoice

import com.solviria.app.core.base.viewmodel.BaseViewModel
import com.solviria.feature.valnetro.api.model.CloneVoice

data class MyVoiceItemActionDelegateParams(
    val baseViewModel: BaseViewModel,
    val isNightMode: Boolean? = null,
    val onConfirmDeleteVoice: (cloneVoice: CloneVoice) -> Unit
)
