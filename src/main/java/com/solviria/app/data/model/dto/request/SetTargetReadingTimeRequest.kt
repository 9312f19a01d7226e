/*
 * Wraps one integer target reading time, with no range check here.
 */
package com.solviria.app.data.model.dto.request

data class SetTargetReadingTimeRequest(
    val targetReadingTime: Int
)
