package offlinetts.models

/** Mono reference recording of a voice: its samples (-1..1) and their sample rate. */
class ReferenceAudio(
  val samples: FloatArray,
  val sampleRate: Int,
)
