/*
 * Holds one swappable snapshot supplier; a later setSnapshotReader replaces the earlier one.
 */
package com.solviria.app.reader.tts.offline

object OfflineTtsDiagnosticsRegistry {
  private var snapshotReader: (() -> OfflineTtsDiagnosticSnapshot)? = null

  @Synchronized
  fun setSnapshotReader(reader: () -> OfflineTtsDiagnosticSnapshot) {
    snapshotReader = reader
  }

  /**
   * The reader is invoked outside the lock, and null is returned while none is set.
   */
  fun currentSnapshot(): OfflineTtsDiagnosticSnapshot? =
    synchronized(this) {
      snapshotReader
    }?.invoke()
}
