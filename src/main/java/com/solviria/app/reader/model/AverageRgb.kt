/*
 * Serializable holder for red, green and blue integers, each defaulting to zero.
 */
package com.solviria.app.reader.model

import kotlinx.serialization.Serializable

@Serializable
data class AverageRgb(
    val r: Int = 0,
    val g: Int = 0,
    val b: Int = 0
)
