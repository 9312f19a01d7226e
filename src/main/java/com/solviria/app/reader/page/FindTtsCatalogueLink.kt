/*
 * Delegates to resolveTocHref, returning its pair of ints or null.
 */
package com.solviria.app.reader.page

import com.solviria.reader.nativ.navigator.NativeNavigatorFragment

internal fun NativeNavigatorFragment.findTtsCatalogueLink(href: String): Pair<Int, Int>? =
    resolveTocHref(href)
