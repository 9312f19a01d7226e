package com.solviria.app.page.about

import android.text.InputType
import app.log.ReaderLogger
import app.reader.databinding.EditTextDialogBinding
import com.solviria.app.core.extensions.debounceClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.reader.R as ReaderR
import com.solviria.app.resource.R as ResR

/**
 * Asks for the debug pass phrase before the debug page opens (dialog tag "debug_entry_password",
 * which the page dismisses on pause and once the check passes). [onPassed] runs only when
 * [AboutViewModel.isDebugEntryAllowed] lets the entry through; otherwise the dialog just closes.
 */
fun AboutActivity.showDebugPasswordDialog(viewModel: AboutViewModel, onPassed: () -> Unit) {
    val activity = this
    VipDialogHelper.showVipDialog(this, "debug_entry_password") {
        setLayoutRes(ReaderR.layout.dialog_edit_username)
        onBindView<EditTextDialogBinding> { b ->
            b.tvTitle.setText(ResR.string.debug__debug_page)
            b.etUsername.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            b.btnCancel.debounceClick { dismissAllowingStateLoss() }
            b.btnSave.debounceClick {
                if (viewModel.isDebugEntryAllowed(activity, b.etUsername.text?.toString().orEmpty())) {
                    onPassed()
                } else {
                    ReaderLogger.info("AboutActivity", "debug entry refused")
                    dismissAllowingStateLoss()
                }
            }
        }
    }
}
