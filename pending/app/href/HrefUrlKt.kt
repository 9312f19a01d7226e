package app.href

import org.readium.r2.shared.util.Url
import org.readium.r2.shared.util.w_2

/**
 * Surrounding whitespace is dropped before parsing. Callers here treat a null result as an href
 * with no usable key.
 */
fun parseHref(rawHref: String): Url? = w_2.e(Url.a,rawHref.trim())
