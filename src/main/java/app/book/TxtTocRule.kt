/*
 * Holds a named rule that can be enabled or disabled, plus an example string.
 */
package app.book

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The id defaults to the creation time in milliseconds.
 */
@Serializable
@SerialName("org.readium.r2.shared.data.model.domain.TxtTocRule")
data class TxtTocRule(
    val id: Long = System.currentTimeMillis(),
    val enable: Boolean = true,
    val name: String,
    val rule: String,
    val example: String,
    val serialNumber: Int = 0,
)
