/*
 * Shows the guide screen for importing files from a computer, listing each transfer in a
 * RecyclerView fed by the view model's UI state. The import type arrives as a string extra written
 * by Launcher.createIntent and is handed to the view model through getViewModelExtra. Each new
 * state goes to applyState, which resubmits the list to WebImportTransferAdapter only when it
 * differs. Back presses, from the system or the on-screen button, ask the view model whether
 * leaving needs confirmation and, if so, show a dialog whose Leave button closes the screen.
 */
package com.solviria.app.page.computer

import android.os.Build
import android.os.Bundle
import android.view.View
import app.binding3.ComputerImportGuideBinding
import app.binding3.DialogWebImportLeaveConfirmationBinding
import app.image.source.NavigationUiState
import app.log.ReaderLogger
import app.transfer.ui.ComputerImportGuideUiState
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.cbas.AnalyticsUtil
import com.solviria.app.core.component.WebImportService
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.data.model.domain.webimport.WebImportType

class ComputerImportGuideActivity : BaseVMActivity<ComputerImportGuideBinding, ComputerImportGuideViewModel>(R.layout.activity_computer_import_guide) {

    companion object Launcher {
        /**
         * Stores the enum name under the same key that getViewModelExtra reads, and BOOK is used
         * when the caller gives no type.
         */
        fun createIntent(importType: WebImportService.ImportType = WebImportService.ImportType.BOOK): NavigationUiState {
            val args = Bundle().apply {
                putString("extra_import_type", importType.name)
            }
            return NavigationUiState(ComputerImportGuideActivity::class.java, args)
        }
    }

    private val transferAdapter: WebImportTransferAdapter by lazy {
        WebImportTransferAdapter { }
    }

    private fun applyState(state: ComputerImportGuideUiState) {
        // Skips submitList when the new list equals the current one element by element, so an
        // unchanged state starts no diff.
        if (transferAdapter.currentList != state.webImportTransferList) {
            transferAdapter.submitList(state.webImportTransferList)
        }
    }

    override fun getViewModelExtra(): Any? {
        // A null intent or a missing extra passes null into WebImportType.fromValue.
        return WebImportType.fromValue(intent?.getStringExtra("extra_import_type"))
    }

    // Data-binding variable id of the view model
    override fun getBindingVariableId(): Int {
        return 21
    }

    override fun setupListeners() {
        // The activity is the lifecycle owner, so state updates are tied to this screen's
        // lifecycle.
        viewModel.uiState.observe(this, ::applyState)
        AnalyticsUtil.trackDisplay("rdify_ainvest_ralravexHome_webtransfer_page")
    }

    override fun isImmersiveMode(): Boolean = true

    override fun isBackIntercepted(): Boolean {
        // Returning true consumes the back press, and the screen then closes only through the
        // dialog's Leave button.
        if (!viewModel.isLeaveConfirmationRequired()) return false
        showLeaveDialog()
        return true
    }

    override fun initViews() {
        titleBar.visibility = View.GONE
        // isNavigationBarContrastEnforced exists only from API 29, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        SystemBarsUtils.applyStatusBarInsets(binding.titleBar)
        SystemBarsUtils.setBottomPadding(binding.rvTransferFiles)
        binding.rvTransferFiles.setHasFixedSize(true)
        // With no item animator, changed rows are redrawn in place without any animation.
        binding.rvTransferFiles.itemAnimator = null
        binding.rvTransferFiles.adapter = transferAdapter
        binding.btnBackContainer.throttleClick {
            // Goes through the dispatcher so the on-screen button is handled like a system back
            // press.
            onBackPressedDispatcher.onBackPressed()
        }
    }

    private fun dismissLeaveDialog() {
        // Uses the same tag as showLeaveDialog, which is how the open dialog is found.
        VipDialogHelper.dismissVipDialog(this, "LeaveConfirmationDialog")
    }

    private fun showLeaveDialog() {
        VipDialogHelper.showVipDialog(this, "LeaveConfirmationDialog") {
            setLayoutRes(R.layout.dialog_web_import_leave_confirmation)
            onBindView<DialogWebImportLeaveConfirmationBinding> { dialogBinding ->
                dialogBinding.btnCancel.throttleClick {
                    dismissLeaveDialog()
                }
                dialogBinding.btnLeave.throttleClick {
                    // The dialog is dismissed first, so it is closed before the activity finishes.
                    dismissLeaveDialog()
                    finish()
                }
            }
            doOnInit {
                dialog?.window?.setWindowAnimations(com.solviria.app.core.R.style.DialogIOSAnimation)
            }
        }.doOnDismiss {
            ReaderLogger.debug(logTag, "LeaveConfirmationDialog onDismiss")
        }
    }
}
