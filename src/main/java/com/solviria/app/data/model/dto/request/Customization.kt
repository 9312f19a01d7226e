/*
 * One key-value customization entry stamped with its update time.
 */
package com.solviria.app.data.model.dto.request

data class Customization(
    val key: String,
    val value: String,
    val updatedAt: Long
)
