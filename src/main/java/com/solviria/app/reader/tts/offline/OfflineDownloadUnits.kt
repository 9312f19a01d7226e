package com.solviria.app.reader.tts.offline

internal fun OfflineDownloadUnitStatus.isTerminal(): Boolean =
  this == OfflineDownloadUnitStatus.SUCCEEDED || this == OfflineDownloadUnitStatus.FAILED

// Progress of one unit in [0, 1]; a succeeded unit always counts as complete.
internal val OfflineDownloadUnitRecord.progressFraction: Double get() =
  when {
    status == OfflineDownloadUnitStatus.SUCCEEDED -> 1.0
    // Example: 300 of 1200 bytes gives 0.25; counters past the total are clamped to 1.0, and an
    // unknown total of zero reads as no progress.
    totalBytes > 0L -> (receivedBytes.toDouble() / totalBytes.toDouble()).coerceIn(0.0, 1.0)
    else -> 0.0
  }

// A failed unit keeps the previous record's byte counters when its received bytes fell below them.
internal fun OfflineDownloadUnitRecord.withMonotonicProgress(
  previous: OfflineDownloadUnitRecord,
): OfflineDownloadUnitRecord =
  if (status == OfflineDownloadUnitStatus.FAILED && receivedBytes < previous.receivedBytes) {
    // Keeps reported progress from moving backwards when a failed attempt reset its counters;
    // totalBytes is taken from the same record so the fraction stays consistent.
    copy(
      receivedBytes = previous.receivedBytes,
      totalBytes = previous.totalBytes,
    )
  } else {
    this
  }
