/*
 * Holds one share's details together with a nullable url string.
 */
package com.solviria.app.data.model.dto.response.share

data class ShareDTO(
	val info: ShareDetailDTO,
	val url: String?
)
