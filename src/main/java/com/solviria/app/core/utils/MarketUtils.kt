/*
 * Opens the Play Store page for a package, which defaults to the calling app. It first targets the
 * Play Store app with a market URI. It falls back to the web listing when DeviceUtils.isHuawei()
 * is true or when starting that activity throws.
 */
package com.solviria.app.core.utils

import android.content.Context
import android.content.Intent
import androidx.core.net.toUri
import app.log.ReaderLogger

object MarketUtils {
    fun openMarketListing(context: Context, packageName: String = context.packageName) {
        ReaderLogger.info("MarketUtils", "openInGooglePlay")
        try {
            val googlePlayUriString = "market://details?id=$packageName"
            ReaderLogger.debug("MarketUtils", "openInGooglePlay: googlePlayUriString=$googlePlayUriString")
            if (DeviceUtils.isHuawei()) {
                ReaderLogger.info("MarketUtils", "openInGooglePlay: huawei device, open web play store directly")
                openInWebPlayStore(context, packageName)
            } else {
                val intent = Intent(Intent.ACTION_VIEW, googlePlayUriString.toUri())
                // Restricting the intent to the Play Store package makes startActivity throw when
                // that app is absent. The catch block turns that into the web fallback.
                intent.setPackage("com.android.vending")
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            ReaderLogger.error("MarketUtils", e.message, e)
            openInWebPlayStore(context, packageName)
        }
    }

    private fun openInWebPlayStore(context: Context, packageName: String) {
        ReaderLogger.info("MarketUtils", "openInWebPlayStore")
        val uri = "https://play.google.com/store/apps/details?id=$packageName".toUri()
        val intent = Intent(Intent.ACTION_VIEW, uri)
        // Failures are logged here and not rethrown, so no exception leaves openMarketListing by
        // this path.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            ReaderLogger.error("MarketUtils", e.message, e)
        }
    }
}
