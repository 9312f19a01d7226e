/*
 * Shows the onboarding guide screen and, when its view model asks, a non-cancelable privacy-policy
 * dialog. initViews hides the title bar and renders a gradient-highlighted headline, while
 * setupListeners wires two LiveData streams: one carries the show request and the other the hide
 * request. The show handler builds the dialog through VipDialogHelper. It turns two marker
 * substrings of the policy text into links that open BrowserActivity, and hands both buttons to
 * callbacks supplied by the view model. The dialogShowing flag is shared by the show and hide
 * handlers, and only the hide path clears it again.
 */
package com.solviria.app.page.guide

import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.uicommon.dialog.vipdialog.source.VipDialogHelper
import com.solviria.app.core.utils.GradientTextBuilder
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.data.repository.upgrade.INoUpgradeDialog
import com.solviria.app.page.browser.BrowserActivity
import app.binding3.GuideBinding
import app.binding3.TwoButtonDialogBinding as PrivacyPolicyDialogBinding
import app.image.source.NavigationUiState
import app.image.source.NavigationLauncher
import app.privacy.dialog.HidePrivacyPolicyDialogUiState
import app.privacy.dialog.ShowPrivacyPolicyDialogUiState

class GuideActivity : BaseVMActivity<GuideBinding, GuideViewModel>(R.layout.activity_guide), INoUpgradeDialog {

    companion object {

        fun createNavigation(): NavigationUiState {
            return NavigationUiState(GuideActivity::class.java)
        }
    }

    override fun getBindingVariableId(): Int {
        return 29
    }

    override fun setupListeners() {
        observeViewModel()
    }

    override fun isImmersiveMode(): Boolean = true

    override fun isTransparentStatusBar(): Boolean = true

    override fun initViews() {
        titleBar.visibility = android.view.View.GONE
        SystemBarsUtils.applyBottomPadding(binding.startReadingBtnLayout)
        val allInOneText = getString(com.solviria.app.resource.R.string.str_allinone)
        val baseString = getString(com.solviria.app.resource.R.string.guide_your_all_in_one_reading_hub, allInOneText)
        // Applies a two-colour gradient, built from the two colour resources, to the substring
        // matching the inserted phrase inside the formatted sentence.
        val processedText = GradientTextBuilder(baseString)
            .withGradient(allInOneText, intArrayOf(resources.getColor(com.solviria.app.core.R.color.core_color_8731ff), resources.getColor(com.solviria.app.core.R.color.core_color_F35EFF)))
            .getSpannableText()
        binding.skipText.text = processedText
    }

    // Prevents the privacy policy dialog from being shown twice
    private var dialogShowing = false

    private fun observeViewModel() {
        // Each stream goes through getContentIfNotHandled, and its handler runs only when that
        // call returns content.
        viewModel.policyEvents.observe(this) { it.getContentIfNotHandled()?.let(::showPrivacyPolicyDialog) }
        viewModel.uiState.observe(this) { it.getContentIfNotHandled()?.let(::onDismissUiState) }
    }

    private fun onDismissUiState(uiState: HidePrivacyPolicyDialogUiState) {
        // Clearing the flag before dismissing lets the next show request pass the guard in
        // showPrivacyPolicyDialog.
        dialogShowing = false
        VipDialogHelper.dismissVipDialog(this, uiState.dialogId)
    }

    private fun showPrivacyPolicyDialog(policyUi: ShowPrivacyPolicyDialogUiState) {
        val activity = this
        // The tag lookup blocks a second dialog even while the flag is false, as long as a
        // fragment with the same dialogId is already in the fragment manager, for example on a
        // fresh activity instance.
        if (dialogShowing || supportFragmentManager.findFragmentByTag(policyUi.dialogId) != null) {
            return
        }
        // The flag is set before showVipDialog is called, so it holds from the moment the request
        // is accepted.
        dialogShowing = true
        VipDialogHelper.showVipDialog(activity, policyUi.dialogId) {
            setLayoutRes(R.layout.view_privacy_policy_dialog)
            onBindView<PrivacyPolicyDialogBinding> { binding ->
                binding.messageText.text = policyUi.title.resolve(activity)
                val fullText = policyUi.content.resolve(activity)
                val spannableString = SpannableString(fullText)
                val termsText = "《服务条款》"
                // indexOf gives -1 when the resolved content lacks this marker, and that part of
                // the text is then left without a link.
                val termsStart = fullText.indexOf(termsText)
                if (termsStart != -1) {
                    // If the six-character marker starts at index 20, the span covers indices 20
                    // up to 26, with the end exclusive.
                    val termsEnd = termsStart + termsText.length
                    val termsClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            NavigationLauncher.startActivity(BrowserActivity.buildIntent(policyUi.termsOfServiceUrl), activity)
                        }
                    }
                    // The EXCLUSIVE_EXCLUSIVE flag keeps text inserted later at either edge
                    // outside the link.
                    spannableString.setSpan(termsClickableSpan, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                val policyText = "《隐私政策》"
                // This lookup is independent of the terms lookup, so either link can appear
                // without the other.
                val policyStart = fullText.indexOf(policyText)
                if (policyStart != -1) {
                    val policyEnd = policyStart + policyText.length
                    val policyClickableSpan = object : ClickableSpan() {
                        override fun onClick(widget: View) {
                            NavigationLauncher.startActivity(BrowserActivity.buildIntent(policyUi.privacyPolicyUrl), activity)
                        }
                    }
                    spannableString.setSpan(policyClickableSpan, policyStart, policyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                binding.titleText.text = spannableString
                // Without LinkMovementMethod, the ClickableSpans would not receive taps.
                binding.titleText.movementMethod = LinkMovementMethod.getInstance()
                // A transparent highlight keeps a coloured box from appearing behind a link while
                // it is pressed.
                binding.titleText.highlightColor = ContextCompat.getColor(activity, android.R.color.transparent)
                val linkColor = ContextCompat.getColor(activity, com.solviria.app.core.R.color.core_color_8731ff)
                binding.titleText.setLinkTextColor(linkColor)
                // Neither button dismisses the dialog here. Closing is driven by the view model,
                // which either hides the dialog through uiState or recreates the activity.
                binding.negativeButton.setOnClickListener { policyUi.onClickClose() }
                binding.positiveButton.setOnClickListener { policyUi.onClickAgree() }
                // Back presses and outside taps cannot cancel the dialog, so the user has to pick
                // one of the two buttons.
                setDialogCancelable(false)
            }
            doOnInit {
                // The window animation is set once the dialog window exists.
                dialog?.window?.setWindowAnimations(com.solviria.app.core.R.style.DialogIOSAnimation)
            }
        }
    }

}
