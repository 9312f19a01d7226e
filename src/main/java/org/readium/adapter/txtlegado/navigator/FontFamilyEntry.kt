package org.readium.adapter.txtlegado.navigator

import org.readium.r2.navigator.preferences.FontFamily

/** A font the reader offers: its family name (as the settings name it) and the font file it is drawn from. */
data class FontFamilyEntry(
    val fontFamily: FontFamily,
    val fontPath: String,
)
