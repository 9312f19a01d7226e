package com.ralravex.offlinetts

/**
 * Thrown when local package state cannot be read or updated.
 */
class ModelPackageException(
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
