/*
 * Immutable snapshot of offline TTS diagnostics; fields left null mark readings that were not
 * available, and the maps carry open-ended metadata, counters and last-request details.
 */
package com.solviria.app.reader.tts.offline

data class OfflineTtsDiagnosticSnapshot(
  val collecting: Boolean,
  val state: String,
  val configuration: OfflineTtsConfiguration?,
  val metadata: Map<String, Any?>,
  val durationMs: Long,
  val counters: Map<String, Long>,
  val lastRequest: Map<String, Any?>?,
  val requestElapsedMs: Long?,
  val temperatureC: Double?,
  val thermalStatus: Int?,
  val charging: Boolean?,
  val environmentAgeMs: Long?,
  val referenceDurationMs: Long?,
  val voiceName: String?,
  val initializationMs: Long?,
)
