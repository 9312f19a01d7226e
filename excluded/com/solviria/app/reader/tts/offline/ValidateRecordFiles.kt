/*
 * Checks that a stored voice record still points at usable files: required fields are set, both
 * files sit directly in the voice's version directory with the expected name prefixes, and both
 * are non-empty. Any exception counts as invalid.
 */
package com.solviria.app.reader.tts.offline

import java.io.File

fun OfflineVoiceAssetStore.validateRecordFiles(record: OfflineVoiceAssetRecord): Boolean {
  return try {
    if (record.voiceId.isBlank() || record.version.isBlank() || record.referenceText.isBlank()) {
      return false
    }
    val voiceDir = OfflineVoiceAssetStore.callGetVoiceDir(
      this@validateRecordFiles, record.voiceId, record.version
    ).canonicalFile
    // Canonical paths resolve ".." segments, so the parent comparison matches real locations.
    val demo = File(record.demoFilePath).canonicalFile
    val reference = File(record.referenceAudioPath).canonicalFile

    val isVaildFormat = demo.parentFile == voiceDir &&
        reference.parentFile == voiceDir &&
        demo.name.startsWith("demo-") &&
        reference.name.startsWith("reference-") &&
        OfflineVoiceAssetStore.callIsNonEmptyFile(
          this@validateRecordFiles, demo
        ) && OfflineVoiceAssetStore.callIsNonEmptyFile(
      this@validateRecordFiles, reference
    )
    isVaildFormat
  } catch (e: Exception) {
    false
  }
}
