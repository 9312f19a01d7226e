package com.solviria.app.reader.tts.offline

import java.io.File

/**
 * Deletes [target] from disk.
 *
 * @return `true` when the file was deleted.
 */
private fun deleteTarget(target: File): Boolean {
    // Returns false when the file is missing or cannot be removed.
    return target.delete()
}
