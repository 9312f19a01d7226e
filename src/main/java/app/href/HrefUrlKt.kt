/*
 * Parses a trimmed href string into a Readium Url, giving null when it is not a valid URL.
 */
package app.href

import org.readium.r2.shared.util.Url

fun parseHref(rawHref: String): Url? = Url(rawHref.trim())
