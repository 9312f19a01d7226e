/*
 * Bundles the text, voice reference and sampling settings for one synthesis call; numSteps and
 * guidanceScale are clamped later to the range 1 to 8.
 */
package offlinetts.models

class SpeechSynthesisRequest(
  val text: String,
  val reference: offlinetts.models.VoiceReference,
  val numSteps: Int = 3,
  val guidanceScale: Float = 4.0f,
) {
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SpeechSynthesisRequest) return false

    if (text != other.text) return false
    if (reference != other.reference) return false
    if (numSteps != other.numSteps) return false
    // compareTo keeps equality consistent with Float hashCode, so NaN equals NaN while 0.0 differs
    // from -0.0.
    if (guidanceScale.compareTo(other.guidanceScale) != 0) return false

    return true
  }

  override fun hashCode(): Int {
    var result = text.hashCode()
    result = 31 * result + reference.hashCode()
    result = 31 * result + numSteps.hashCode()
    result = 31 * result + guidanceScale.hashCode()
    return result
  }

  override fun toString(): String {
    return "SpeechSynthesisRequest(text=$text, reference=$reference, numSteps=$numSteps, guidanceScale=$guidanceScale)"
  }

}
