/*
 * Persisted install state with an optional active and an optional pending model descriptor,
 * stamped with a record schema version.
 */
package com.solviria.app.reader.tts.offline

import androidx.annotation.Keep

@Keep
internal data class OfflineModelInstallRecord(
  val recordSchemaVersion: Int = CURRENT_RECORD_SCHEMA_VERSION,
  val active: PersistedModelDescriptor? = null,
  val pending: PersistedModelDescriptor? = null,
) {
  companion object {
    /**
     * Every record built without an explicit version gets this value.
     */
    private const val CURRENT_RECORD_SCHEMA_VERSION = 1
  }
}
