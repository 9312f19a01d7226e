package com.solviria.app.core.utils

import java.util.UUID

object UuidUtils {
    /**
     * Generate a UUID string.
     */
    fun generateUuid(): String = UUID.randomUUID().toString()
}
