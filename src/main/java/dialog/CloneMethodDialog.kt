/*
 * Shows a layout with a close control and two cards. Each card records its analytics event, closes
 * the dialog and starts the clone service with a copy of the caller's params whose flowEntry is
 * that card's entry. Back and an outside touch also cancel it, and every way of closing reaches
 * onDismiss through doOnDismiss.
 */
package dialog

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import analytics.AnalyticsManager
import app.service.locator.ServiceLocator
import app.valnetro.analytics.ValneTroAnalytics
import app.valnetro.myvoice.ValneTroService
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.feature.valnetro.api.ValneTroFlowEntry
import com.solviria.feature.valnetro.api.ValneTroParams
import com.solviria.feature.valnetro.impl.R
import valnetro.databinding.BaseMethodSelectBinding

/**
 * Lets the user choose how to give a voice sample: record it, or pick a media file. The choice
 * starts the clone flow with that entry; [onDismiss] runs when the dialog closes. Returns whether
 * the dialog was shown.
 */
object CloneMethodDialog {
    const val DIALOG_ID = "clone_method_select"

    fun show(lifecycleOwner: LifecycleOwner, context: Context, params: ValneTroParams, onDismiss: () -> Unit): Boolean {
        // Only flowEntry changes in the copy, and every other field of params reaches the service
        // as the caller gave it.
        fun start(entry: ValneTroFlowEntry) {
            ServiceLocator.getService(ValneTroService::class.java)
                .startValneTro(context, params.copy(flowEntry = entry))
        }
        val dialog = VipDialogHelper.showVipDialog(lifecycleOwner, DIALOG_ID) {
            setLayoutRes(R.layout.dialog_clone_method_select)
            setDialogCancelable(true)
            setCancelOnTouchOutside(true)
            onBindView<BaseMethodSelectBinding> { binding ->
                binding.closeLayout.throttleClick { dismissAllowingStateLoss() }
                // Each card runs its steps in this order: track, dismiss, then start. The dialog
                // is already closing when the flow begins.
                binding.recordMethodCardView.throttleClick {
                    AnalyticsManager.getTypedService(ValneTroAnalytics::class.java).trackRecord()
                    dismissAllowingStateLoss()
                    start(ValneTroFlowEntry.VoiceSampleRecord)
                }
                binding.mediaFileMethodCardView.throttleClick {
                    AnalyticsManager.getTypedService(ValneTroAnalytics::class.java).trackChooseFile()
                    dismissAllowingStateLoss()
                    start(ValneTroFlowEntry.MediaFileUpload)
                }
            }
            doOnDismiss(onDismiss)
        }
        // isAdded is read right after showVipDialog returns, so false means the dialog fragment
        // was not attached at that moment.
        return dialog.isAdded
    }
}
