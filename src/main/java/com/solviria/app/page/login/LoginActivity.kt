/*
 * Hosts the login screen. It shows either WeChat or Google sign-in, depending on the package
 * config, and always wires phone and email entry. Email and WeChat logins go through
 * checkUserAgreement. When the agreement checkbox is shown and unticked, that method opens
 * LoginAgreementDialog and runs the login only after the user agrees. The checkbox and the view
 * model's privacy flag are synced both ways: initVMData copies uiState into the checkbox, and the
 * checkbox listener writes changes back. agreementDialog holds the open sheet so a second tap
 * cannot stack another, and the dialog's dismiss callback clears it.
 */
package com.solviria.app.page.login

import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solviria.app.R
import com.solviria.app.core.base.activity.BaseVMActivity
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.EmailValidator
import com.solviria.app.core.utils.KeyboardActionHelper
import com.solviria.app.core.utils.SystemBarsUtils
import com.solviria.app.data.rn.navigation.PhoneAuthNavigator
import com.solviria.app.page.browser.BrowserActivity
import app.config2.BasePackageConfigProvider
import app.binding3.LoginBinding
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import app.log.ReaderLogger
import app.image.source.NavigationLauncher
import app.image.source.NavigationUiState
import androidx.core.content.res.ResourcesCompat
import analytics.AnalyticsManager
import tracking.login.LoginEventTracker

class LoginActivity : BaseVMActivity<LoginBinding, LoginViewModel>(R.layout.activity_login) {
    companion object {
        fun getLaunchConfig(): NavigationUiState = NavigationUiState(LoginActivity::class.java)
    }

    /**
     * User agreement bottom sheet dialog
     */
    private var agreementDialog: BottomSheetDialog? = null

    override fun getBindingVariableId(): Int {
        return 1
    }

    override fun initVMData() {
        lifecycleScope.launch {
            // Each emitted privacy flag is written into the checkbox. CompoundButton calls the
            // listener set in setupUserAgreement only when the checked value actually changes, so
            // echoing the same value back does not call setPrivacyChecked again.
            viewModel.uiState.collectLatest { state ->
                binding.cbUserAgreement.isChecked = state.isPrivacyChecked
            }
        }
    }

    override fun onDestroy() {
        // Dismissing an open sheet here fires its dismiss listener with the default DISMISSED
        // result. That drops the pending login action and resets agreementDialog to null.
        agreementDialog?.dismiss()
        super.onDestroy()
    }

    override fun initViews() {
        // CN packages show WeChat and hide Google, and every other package does the reverse. The
        // phone button keeps its layout visibility in both cases.
        if(BasePackageConfigProvider.getConfig().type.isCn) {
            AnalyticsManager.getTypedService(LoginEventTracker::class.java)
                .trackWechatLoginShown()
            binding.wechatLoginBtn.visibility = View.VISIBLE
            binding.googleLoginBtn.visibility = View.GONE
        } else {
            binding.wechatLoginBtn.visibility = View.GONE
            binding.googleLoginBtn.visibility = View.VISIBLE
        }
        // Google and phone login start at once. Unlike WeChat and email, they are not gated by
        // checkUserAgreement.
        binding.googleLoginBtn.throttleClick {
            viewModel.loginWithGoogle(this)
        }

        binding.phoneLoginBtn.throttleClick {
            PhoneAuthNavigator.openSmsLogin(this)
        }

        binding.wechatLoginBtn.throttleClick {
            // The WeChat tap is tracked before the agreement check, so it is counted even if the
            // user then cancels the sheet.
            AnalyticsManager.getTypedService(LoginEventTracker::class.java)
                .trackWechatLogin()
            checkUserAgreement {
                viewModel.loginWithWechat()
            }
        }

        // setupUserAgreement decides the checkbox visibility that checkUserAgreement reads later
        // when a gated button is tapped.
        initListeners()
        setupUserAgreement()
    }

    /**
     * Apply bottom insets, set listeners, build clickable text
     */
    private fun setupUserAgreement() {
        SystemBarsUtils.applyBottomPadding(binding.userAgreementContainer)
        // Every tick or untick, whether by the user or by code such as the dialog's onAgreed, is
        // pushed to the view model.
        binding.cbUserAgreement.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setPrivacyChecked(isChecked)
        }
        // Only CN packages show the checkbox and the CN agreement text. Others show the plain
        // agreement text with no checkbox, which makes checkUserAgreement let actions through
        // directly.
        if(BasePackageConfigProvider.getConfig().type.isCn) {
            binding.cbUserAgreement.visibility = View.VISIBLE
            binding.cnUserAgreement.visibility = View.VISIBLE
            binding.userAgreement.visibility = View.GONE
            binding.cnUserAgreement.text = buildAgreementText(com.solviria.app.resource.R.string.str_cn_user_agreement_format, com.solviria.app.resource.R.string.str_signin_terms_of_use, com.solviria.app.resource.R.string.str_signin_privacy_policy, R.color.agreement_privacy_highlight)
            // LinkMovementMethod is required for the ClickableSpan links inside the text to
            // receive taps.
            binding.cnUserAgreement.movementMethod = LinkMovementMethod.getInstance()
        } else {
            binding.cbUserAgreement.visibility = View.GONE
            binding.cnUserAgreement.visibility = View.GONE
            binding.userAgreement.visibility = View.VISIBLE
            binding.userAgreement.text = buildAgreementText(com.solviria.app.resource.R.string.str_user_agreement_format, com.solviria.app.resource.R.string.str_signin_terms_of_use, com.solviria.app.resource.R.string.str_signin_privacy_policy, R.color.agreement_privacy_highlight)
            binding.userAgreement.movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * If agreement checkbox is visible but not checked, show agreement dialog
     * otherwise execute base action
     */
    private fun checkUserAgreement(onAgreementConfirmed: ()->Unit) {
        ReaderLogger.debug(logTag, "checkUserAgreement user agreement isVisible=${binding.cbUserAgreement.visibility == View.VISIBLE}, checked=${binding.cbUserAgreement.isChecked}")
        // Example: on a CN package with the box unticked, a WeChat tap opens the sheet and the
        // login waits. With the box ticked, or on a non-CN package where the box is GONE, the
        // login runs at once.
        if(binding.cbUserAgreement.visibility == View.VISIBLE &&
            !binding.cbUserAgreement.isChecked
        ) {
            showAgreementDialog(onAgreementConfirmed)
        } else {
            onAgreementConfirmed()
        }
    }

    /**
     * Show user agreement bottom sheet dialog
     */
    private fun showAgreementDialog(onAgreementConfirmed: ()->Unit) {
        // While a sheet is open, any further request returns here, and its callback is discarded
        // rather than queued.
        if (agreementDialog != null) return
        // onAgreed runs before the sheet closes, so the privacy flag and checkbox are already set
        // when onDismiss runs the login for an AGREED result. Cancel, back or outside taps leave
        // the box unchanged and skip the login.
        agreementDialog = LoginAgreementDialog.show(
            host = this,
            termsOfUseUrl = viewModel.getPrivacyPolicyUrl(),
            privacyPolicyUrl = viewModel.getUserAgreementUrl(),
            onAgreed = {
                viewModel.setPrivacyChecked(true)
                binding.cbUserAgreement.isChecked = true
            },
            onDismiss = { result ->
                agreementDialog = null
                if (result == LoginAgreementDialog.DismissResult.AGREED) {
                    onAgreementConfirmed()
                }
            },
        )
    }

    /**
     * Build clickable text with highlight color and click listeners
     */
    private fun buildAgreementText(@StringRes userAgreementRes: Int, @StringRes termsOfUseRes: Int, @StringRes privacyPolicyRes: Int, @ColorRes highLightColorRes: Int): SpannableString {
        val template = getString(userAgreementRes)
        val termsText = getString(termsOfUseRes)
        val privacyText = getString(privacyPolicyRes)
        // The format string takes the terms label as its first argument and the privacy label as
        // its second.
        val fullText = String.format(template, termsText, privacyText)

        val spannable = SpannableString(fullText)
        // indexOf finds the first occurrence of the label in the formatted text. For example, a
        // 12-character label found at index 8 gives the span range 8 until 20, end exclusive.
        val privacyStart = fullText.indexOf(termsText)
        val privacyEnd = privacyStart + termsText.length

        // Terms of use clickable span
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                NavigationLauncher.startActivity(
                    BrowserActivity.buildIntent(viewModel.getPrivacyPolicyUrl()),
                    this@LoginActivity,
                )
            }
            override fun updateDrawState(ds: TextPaint) {
                // Overriding without calling super stops ClickableSpan from applying its default
                // link color and underline, so the ForegroundColorSpan below decides the color.
                ds.isUnderlineText = false
            }
        }, privacyStart, privacyEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Terms of use color span
        val highlightColor = ResourcesCompat.getColor(resources, highLightColorRes, null)
        spannable.setSpan(
            ForegroundColorSpan(highlightColor),
            privacyStart, privacyEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        // Privacy policy clickable span
        val termsStart = fullText.indexOf(privacyText)
        // The second label is located on its own, so the two highlighted ranges do not depend on
        // the order in which the labels appear in the text.
        val termsEnd = termsStart + privacyText.length
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                NavigationLauncher.startActivity(
                    BrowserActivity.buildIntent(viewModel.getUserAgreementUrl()),
                    this@LoginActivity,
                )
            }
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }, termsStart, termsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Privacy policy color span
        spannable.setSpan(
            ForegroundColorSpan(highlightColor),
            termsStart, termsEnd,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        return spannable
    }

    /**
     * Handle logic of processing ready to execute email login
     */
    private fun handleContinueEmailLogin() {
        ReaderLogger.debug(logTag, "handleClickContinueEmailLogin")
        // Surrounding whitespace is trimmed before validation. An address that fails
        // EmailValidator ends the attempt silently, with no message and no agreement prompt.
        val email = binding.emailAddressEt.text.toString().trim()
        if (!EmailValidator.isValidEmail(email) ) { return }
        // A valid address is still held back by the agreement check, exactly like the WeChat
        // button.
        checkUserAgreement {
            viewModel.continueWithEmail(this@LoginActivity, email)
        }
    }

    /**
     * Initialize input field listeners
     */
    private fun initListeners() {

        // Register the clear button area as touch exempt
        addTouchExemptView(binding.clearEditLayout)

        // Keyboard action Next — same flow as the continue button
        KeyboardActionHelper.attachImeAction(
            binding.emailAddressEt,
            KeyboardActionHelper.ImeAction.NEXT,
        ) {
            ReaderLogger.debug(logTag, "click keyboard action next")
            // The keyboard action and the continue button both go through
            // handleContinueEmailLogin, so validation and the agreement check are identical for
            // both.
            handleContinueEmailLogin()
            true
        }

        binding.continueBtn.throttleClick {
            ReaderLogger.debug(logTag, "click continueBtn")
            handleContinueEmailLogin()
        }

        binding.clearEditLayout.throttleClick {
            val inputField = binding.emailAddressEt
            // After clearing, 0 is the only valid cursor position. Focus then returns to the field
            // so the user can type again.
            inputField.setText("")
            inputField.setSelection(0)
            inputField.requestFocus()
        }
    }

}
