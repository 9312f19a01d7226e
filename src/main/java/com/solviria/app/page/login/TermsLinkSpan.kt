/*
 * Tapping launches a browser intent for the stored URL with the host as context. Drawing skips
 * super, so no default link color or underline applies.
 */
package com.solviria.app.page.login

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.solviria.app.page.browser.BrowserActivity
import app.image.source.NavigationLauncher

/**
 * Clickable span that opens its URL in BrowserActivity
 */
class TermsLinkSpan(
    private val url: String,
    private val host: AppCompatActivity,
) : ClickableSpan() {
    override fun onClick(widget: View) {
        NavigationLauncher.startActivity(BrowserActivity.buildIntent(url), host)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }
}
