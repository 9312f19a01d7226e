/*
 * Deletes the entire model storage root while holding the same storage lock that preparation
 * takes.
 */
package com.ralravex.offlinetts.internal.obfuscated

import com.ralravex.offlinetts.ModelPackageException
import offlinetts.models.ModelStore

internal class ClearModelStorageAction(
    private val storage: ModelStore
) {
    suspend operator fun invoke() {
        synchronized(ModelStore.storageLock()) {
            val root = ModelStore.rootDirectory(storage)
            // A missing root counts as already cleared; only a failed delete throws.
            if (root.exists() && !root.deleteRecursively()) {
                throw ModelPackageException("Unable to clear model storage")
            }
        }
    }
}
