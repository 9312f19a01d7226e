package com.solviria.app.reader.tts.offline

import java.io.File

/**
 * Returns true when [target] exists and fails validation.
 */
private fun isPresentButInvalid(target: File, store: OfflineVoiceAssetStore): Boolean {
    // Validation is skipped for a missing file, so absence counts as not invalid.
    return target.exists() && !store.isValidAsset(target)
}
