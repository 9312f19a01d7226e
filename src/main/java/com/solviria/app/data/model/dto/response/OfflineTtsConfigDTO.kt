/*
 * Wraps one optional tier string, which defaults to null when absent.
 */
package com.solviria.app.data.model.dto.response

data class OfflineTtsConfigDTO(val tier: String? = null)
