/*
 * Serializable enum of six options: light, dark, yellow, green, blue and custom.
 */
package com.solviria.app.reader.model

import kotlinx.serialization.Serializable

@Serializable
enum class CustomBackgroundBaseColorSource {
    LIGHT,
    DARK,
    YELLOW,
    GREEN,
    BLUE,
    CUSTOM
}
