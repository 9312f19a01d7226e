package com.solviria.app.core.utils

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens a link in the app that handles it (usually the browser). */
object UrlOpener {
    /** false when [url] is blank or no app can open it. */
    fun openUrl(context: Context, url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
