/*
 * A WebViewClient with no overrides, so every callback keeps the platform default.
 */
package com.solviria.app.page.book.detail.thirdparty

import android.webkit.WebViewClient

internal class EmptyWebViewClient : WebViewClient()
