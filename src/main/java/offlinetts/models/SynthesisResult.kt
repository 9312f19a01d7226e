/*
 * Holds the complete audio returned by a synthesis call together with its sample rate.
 */
package offlinetts.models

class SynthesisResult(
  val samples: FloatArray,
  val sampleRate: Int,
) {
  /**
   * Samples are compared element by element, so two results holding equal audio in separate arrays
   * are equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SynthesisResult) return false

    if (!samples.contentEquals(other.samples)) return false
    if (sampleRate != other.sampleRate) return false

    return true
  }

  override fun hashCode(): Int {
    var result = samples.contentHashCode()
    result = 31 * result + sampleRate
    return result
  }

  override fun toString(): String {
    return "SynthesisResult(samples=${samples.contentToString()}, sampleRate=$sampleRate)"
  }

}
