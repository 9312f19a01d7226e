/*
 * Carries one customization key and value with its update time, and converts it into a
 * BookCustomization.
 */
package com.solviria.app.data.model.dto.response

import book.transfer.BookCustomization

data class CustomizationDTO(
    val key: String,
    val value: String,
    val updatedAt: Long
) {
    /**
     * Arguments are passed by position, so their order must match the BookCustomization
     * constructor.
     */
    fun toBookCustomization() = BookCustomization(
        key,
        value,
        updatedAt
    )
}
