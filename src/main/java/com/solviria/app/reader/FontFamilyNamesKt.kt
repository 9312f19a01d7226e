/*
 * Adds two font families to the FontFamily companion, each built anew on every access.
 */
package com.solviria.app.reader

import org.readium.r2.navigator.preferences.FontFamily

val FontFamily.Companion.LITERATA: FontFamily get() = FontFamily("Literata")

val FontFamily.Companion.TIMES_NEW_ROMAN: FontFamily get() = FontFamily("TimesNewRoman")
