/*
 * Holds one chunk of synthesized audio and the character range of the input text it covers.
 */
package offlinetts.models

class SpeechSegment(
  val samples: FloatArray,
  val textStart: Int,
  val textEnd: Int,
) {
  /**
   * Samples are compared by content, not by array identity, and hashCode matches that.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SpeechSegment) return false

    if (!samples.contentEquals(other.samples)) return false
    if (textStart != other.textStart) return false
    if (textEnd != other.textEnd) return false

    return true
  }

  override fun hashCode(): Int {
    var result = samples.contentHashCode()
    result = 31 * result + textStart
    result = 31 * result + textEnd
    return result
  }

  override fun toString(): String {
    return "SpeechSynthesisSegment(samples=${samples.contentToString()}, textStart=$textStart, textEnd=$textEnd)"
  }

}
