package com.solviria.app.reader.model

import kotlinx.serialization.Serializable

/** An sRGB colour as three 0..255 channels (the average colour of a background image); black by default. */
@Serializable
data class RgbColor(
    val red: Int = 0,
    val green: Int = 0,
    val blue: Int = 0,
)
