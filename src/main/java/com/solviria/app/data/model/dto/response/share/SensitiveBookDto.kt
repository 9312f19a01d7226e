package com.solviria.app.data.model.dto.response.share

/**
 * @description 敏感图书响应DTO
 */
data class SensitiveBookDto(
	val bookId: String,
	val title: String,
	val complianceStatus: Boolean
)
