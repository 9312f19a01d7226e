package dialog

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.feature.valnetro.impl.R
import valnetro.databinding.BaseNoticeDialogBinding

/**
 * The clone usage notice, shown before the first clone: [onResult] gets true when the user agrees
 * and false when they decline or close it. Returns whether the dialog was shown.
 */
object CloneNoticeDialog {
    const val DIALOG_ID = "clone_usage_notice"

    fun show(lifecycleOwner: LifecycleOwner, context: Context, onResult: (agreed: Boolean) -> Unit): Boolean {
        var answered = false
        fun answer(agreed: Boolean) {
            if (answered) return
            answered = true
            onResult(agreed)
        }
        val dialog = VipDialogHelper.showVipDialog(lifecycleOwner, DIALOG_ID) {
            setLayoutRes(R.layout.dialog_clone_usage_notice)
            setDialogCancelable(true)
            setCancelOnTouchOutside(false)
            onBindView<BaseNoticeDialogBinding> { binding ->
                binding.confirmButton.throttleClick {
                    answer(true)
                    dismissAllowingStateLoss()
                }
                binding.declineButton.throttleClick {
                    answer(false)
                    dismissAllowingStateLoss()
                }
            }
            doOnDismiss { answer(false) }
        }
        return dialog.isAdded
    }
}
