/*
 * Shows a centered dialog that can't be cancelled while share items are generated, themed for day
 * or night from an isNightMode flag kept in its arguments. The companion show function packs a
 * ShowGenerateShareDialogUiState into the arguments bundle and adds the dialog under a fixed tag,
 * which dismiss later uses to find it. initViews applies the theme and renders the state from the
 * arguments. updateState swaps in a new state bundle while carrying the night-mode flag forward.
 * Both paths render through updateProgress, which sets the bar and the count text.
 */
package com.solviria.app.reader.widget

import android.view.Gravity
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.solviria.app.core.uicommon.dialog.vipdialog.source.BaseBindingDialog
import com.solviria.app.resource.R
import app.reader.databinding.ProgressDialogBinding
import app.gesture.GestureDismissData
import app.share.ui.ShowGenerateShareDialogUiState
import app.share.ui.fromBundle
import app.share.ui.toBundle

class GenerateShareDialog : BaseBindingDialog<ProgressDialogBinding>() {

    private var gestureDismissData: GestureDismissData = GestureDismissData()

    override fun getLayoutId(): Int = com.solviria.app.reader.R.layout.dialog_generate_share


    override fun setupSizeAndGravity() {
        // With isCancelable off, back presses and outside taps do not close the dialog; it closes
        // through code such as the companion dismiss.
        isCancelable = false
        dialog?.window?.setGravity(Gravity.CENTER)
    }

    override fun setupSize() {
        super.setupSize()
        dialog?.window?.let { window ->
            val layoutParams = window.attributes
            // The window fills the screen width and wraps its content height.
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            window.attributes = layoutParams
        }
    }

    override fun initViews() {
        // Without a context the theming is skipped, but the progress state below is still
        // rendered.
        val contextSafe = context
        if (contextSafe != null) {
            // A missing flag or bundle means the day theme.
            val isNightMode = arguments?.getBoolean("isNightMode") ?: false
            if (isNightMode) {
                mBinding.cardView.setCardBackgroundColor(
                    ContextCompat.getColor(
                        contextSafe, com.solviria.app.core.R.color.core_color_27272A
                    )
                )
                mBinding.tvDesc.setTextColor(
                    ContextCompat.getColor(
                        contextSafe, com.solviria.app.core.R.color.core_color_white
                    )
                )
                mBinding.tvTitle.setTextColor(
                    ContextCompat.getColor(
                        contextSafe,
                        com.solviria.app.core.R.color.core_color_A1A1AA
                    )
                )
                val progressDrawable = ContextCompat.getDrawable(
                    contextSafe,
                    com.solviria.app.reader.R.drawable.reader_generating_share_progress_night
                )
                mBinding.progressBar.progressDrawable = progressDrawable
            } else {
                mBinding.cardView.setCardBackgroundColor(
                    ContextCompat.getColor(
                        contextSafe,
                        com.solviria.app.core.R.color.core_color_black_70
                    )
                )
                mBinding.tvDesc.setTextColor(
                    ContextCompat.getColor(
                        contextSafe, com.solviria.app.core.R.color.core_color_white
                    )
                )
                mBinding.tvTitle.setTextColor(
                    ContextCompat.getColor(
                        contextSafe,
                        com.solviria.app.core.R.color.core_color_white_70
                    )
                )
                val progressDrawable = ContextCompat.getDrawable(
                    contextSafe,
                    com.solviria.app.reader.R.drawable.reader_generating_share_progress_day
                )
                mBinding.progressBar.progressDrawable = progressDrawable
            }
        }
        // The arguments hold the state written by toBundle, so the first render shows the latest
        // state set through updateState.
        arguments?.let { bundle ->
            val state = bundle.fromBundle()
            updateProgress(state)
        }
    }

    override fun getGestureDismissData(): GestureDismissData = gestureDismissData

    companion object {
        /**
         * Private, so callers go through show, which adds the duplicate and saved-state guards.
         */
        private fun newInstance(
            state: ShowGenerateShareDialogUiState,
            isNightMode: Boolean = false
        ): GenerateShareDialog {
            return GenerateShareDialog().apply {
                arguments = state.toBundle().apply {
                    putBoolean("isNightMode", isNightMode)
                }
            }
        }

        fun show(
            fm: FragmentManager,
            state: ShowGenerateShareDialogUiState,
            isNightMode: Boolean = false
        ) {
            // No dialog is added once state is saved or while one already exists under the tag;
            // commitNowAllowingStateLoss runs synchronously, so an immediate second show finds the
            // first.
            if (fm.isStateSaved) {
                return
            }
            val existing = fm.findFragmentByTag("generate_share_dialog")
            if (existing != null) {
                return
            }
            val dialog = newInstance(state, isNightMode)
            fm.beginTransaction()
                .add(dialog, "generate_share_dialog")
                .commitNowAllowingStateLoss()
        }

        /**
         * Does nothing when no dialog is present; dismissAllowingStateLoss still closes it after
         * state is saved.
         */
        fun dismiss(fm: FragmentManager) {
            val dialog =
                fm.findFragmentByTag("generate_share_dialog") as? DialogFragment
                    ?: return
            dialog.dismissAllowingStateLoss()
        }
    }

    fun updateState(state: ShowGenerateShareDialogUiState) {
        // Ignored before the fragment is added and after it is removed.
        if (!isAdded) return
        val newBundle = state.toBundle().apply {
            // Copies the night-mode flag from the old arguments so the theme survives the
            // replacement.
            val isNightMode = arguments?.getBoolean("isNightMode") ?: false
            putBoolean("isNightMode", isNightMode)
        }
        arguments = newBundle
        updateProgress(state)
    }

    private fun updateProgress(state: ShowGenerateShareDialogUiState) {
        // totalPercent is written straight into the progress bar.
        mBinding.progressBar.progress = state.totalPercent
        // Failures count as processed: 3 successes and 1 failure out of 10 pass 4, 10 and 1 to the
        // with-failed string, while with no failures only the processed count and total are
        // passed.
        val processed = state.successCount + state.failedCount
        val text = if (state.failedCount > 0) {
            getString(
                R.string.str_file_processing_with_failed,
                processed,
                state.totalCount,
                state.failedCount
            )
        } else {
            getString(
                R.string.str_file_processing_only,
                processed,
                state.totalCount
            )
        }
        mBinding.tvTitle.text = text
    }
}
