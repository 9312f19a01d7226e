/*
 * Builds and shows the user agreement bottom sheet, returning the dialog so the caller can track
 * it. The body text gets two highlighted links that open their URLs through TermsLinkSpan. A local
 * result starts as DISMISSED and is changed only by the cancel and agree buttons, just before they
 * dismiss. The single dismiss listener reports that result to onDismiss. A
 * DismissOnDestroyObserver stays registered on the host lifecycle while the sheet is open and is
 * removed when the sheet closes or when show() fails.
 */
package com.solviria.app.page.login

import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.solviria.app.R
import com.solviria.app.core.extensions.throttleClick
import com.solviria.app.core.utils.SystemBarsUtils
import app.binding3.LoginAgreementBinding

/**
 * User agreement bottom sheet dialog
 * State lifetime is bound to host Activity's lifecycle, independent of ViewModel
 */
object LoginAgreementDialog {


    /**
     * DISMISSED covers every close that does not come from one of the two buttons, such as back,
     * an outside tap or the host being destroyed.
     */
    enum class DismissResult(val value: String) {
        AGREED("agreed"),
        CANCELLED("cancelled"),
        DISMISSED("dismissed"),
    }

    /**
     * Show user agreement dialog
     * @param host Host activity; the dialog is dismissed when it is destroyed
     * @param termsOfUseUrl Terms of use page URL
     * @param privacyPolicyUrl Privacy policy page URL
     * @param onAgreed Called only when user clicks agree
     * @param onDismiss Called when dialog is dismissed (dismiss); use DismissResult to distinguish dismiss reason
     */
    fun show(
        host: AppCompatActivity,
        termsOfUseUrl: String,
        privacyPolicyUrl: String,
        onAgreed: () -> Unit,
        onDismiss: (DismissResult) -> Unit,
    ): BottomSheetDialog {
        val binding = LoginAgreementBinding.inflate(host.layoutInflater)
        val dialog = BottomSheetDialog(host)
        // Captured by the button and dismiss listeners. It must be written before dismiss() so the
        // dismiss listener reads the final reason.
        var result: DismissResult = DismissResult.DISMISSED
        dialog.setContentView(binding.root)

        // Build clickable content text with highlight color spans
        val termsText = host.getString(com.solviria.app.resource.R.string.str_dialog_terms_of_use)
        val privacyText = host.getString(com.solviria.app.resource.R.string.str_dialog_privacy_policy)
        // Unlike LoginActivity, this passes the labels as getString format arguments: the terms
        // label first, the privacy label second.
        val fullText = host.getString(com.solviria.app.resource.R.string.str_user_agreement_content, termsText, privacyText)
        val spannable = SpannableString(fullText)
        val highlightColor = ContextCompat.getColor(host, R.color.agreement_privacy_highlight)

        // Bind clickable links: decoupled from business semantics, pass URL + host
        for ((linkText, url) in listOf(termsText to termsOfUseUrl, privacyText to privacyPolicyUrl)) {
            val start = fullText.indexOf(linkText)
            // A label missing from the formatted text gets no span and no color instead of an
            // invalid range.
            if (start >= 0) {
                spannable.setSpan(
                    TermsLinkSpan(url, host),
                    start, start + linkText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannable.setSpan(
                    ForegroundColorSpan(highlightColor),
                    start, start + linkText.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }

        binding.contentText.text = spannable
        binding.contentText.movementMethod = LinkMovementMethod.getInstance()

        binding.cancelBtn.throttleClick {
            result = DismissResult.CANCELLED
            dialog.dismiss()
        }
        binding.agreeBtn.throttleClick {
            // onAgreed runs before result is set and before dismiss, so the caller's state is
            // already updated when onDismiss sees AGREED.
            onAgreed()
            result = DismissResult.AGREED
            dialog.dismiss()
        }

        SystemBarsUtils.applyBottomPadding(binding.root)
        // The sheet container exists only once the dialog is shown, so this styling is applied in
        // the show listener.
        dialog.setOnShowListener {
            val bottomSheet = dialog.findViewById<View>(com.solviria.app.R.id.design_bottom_sheet)
            bottomSheet?.setBackgroundColor(ContextCompat.getColor(host, R.color.browser_loading_overlay))

            val behavior = dialog.behavior
            // skipCollapsed together with STATE_EXPANDED opens the sheet at full height. Dragging
            // it down hides it without stopping at a collapsed height.
            behavior.skipCollapsed = true
            behavior.state = BottomSheetBehavior.STATE_EXPANDED

            dialog.window?.let { window ->
                WindowCompat.setDecorFitsSystemWindows(window, false)
                window.setBackgroundDrawable(
                    android.graphics.drawable.ColorDrawable(ContextCompat.getColor(host, R.color.browser_loading_overlay))
                )

                val navBgColor = ContextCompat.getColor(host, R.color.login_agreement_dialog_bg)
                window.navigationBarColor = navBgColor
                val insetsController = WindowInsetsControllerCompat(window, window.decorView)
                // A light bar color requests dark navigation icons, and a dark one requests light
                // icons, so the icons stay readable.
                insetsController.isAppearanceLightNavigationBars = SystemBarsUtils.isLightColor(navBgColor)

                // isNavigationBarContrastEnforced exists only from API 29. Turning it off stops
                // the system from laying its own scrim over navBgColor.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    window.isNavigationBarContrastEnforced = false
                }

                window.setWindowAnimations(R.style.Dialog_CmnBottomSheetDialogAnimation)
            }
        }
        val dismissObserver = DismissOnDestroyObserver(dialog)
        // Removing the observer on dismiss stops the host lifecycle from holding the closed
        // dialog. onDismiss then receives whichever result was set last.
        dialog.setOnDismissListener {
            host.lifecycle.removeObserver(dismissObserver)
            onDismiss(result)
        }
        // Registered before show() so that a host destroyed while the sheet is open dismisses it,
        // which then reports DISMISSED.
        host.lifecycle.addObserver(dismissObserver)

        try {
            dialog.show()
        } catch (e: Exception) {
            host.lifecycle.removeObserver(dismissObserver)
            throw e
        }
        return dialog
    }
}
