/*
 * Wraps only the voice id of a task and carries no other state.
 */
package com.solviria.feature.valnetro.impl.data.model.domain

data class ValneTroTask(
    val voiceId: String
)
