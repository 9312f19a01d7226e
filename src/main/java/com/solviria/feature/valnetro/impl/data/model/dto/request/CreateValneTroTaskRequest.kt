/*
 * Request payload that carries only a file identifier.
 */
package com.solviria.feature.valnetro.impl.data.model.dto.request

import androidx.annotation.Keep

@Keep
data class CreateValneTroTaskRequest(
    val fileId: String
)
