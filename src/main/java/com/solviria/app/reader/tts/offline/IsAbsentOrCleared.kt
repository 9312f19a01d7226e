package com.solviria.app.reader.tts.offline

import java.io.File

/**
 * Returns true when [directory] either does not exist
 * or was deleted together with everything inside it.
 */
private fun isAbsentOrCleared(directory: File): Boolean {
    // Short-circuit: deleteRecursively runs only when the directory exists, and a partial failure
    // returns false.
    return !directory.exists() || directory.deleteRecursively()
}
