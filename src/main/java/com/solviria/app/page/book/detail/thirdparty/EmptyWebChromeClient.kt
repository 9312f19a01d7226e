/*
 * A WebChromeClient with no overrides, so every callback keeps the platform default.
 */
package com.solviria.app.page.book.detail.thirdparty

import android.webkit.WebChromeClient

internal class EmptyWebChromeClient : WebChromeClient()
