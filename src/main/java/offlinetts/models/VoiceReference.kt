/*
 * Describes the voice to imitate: a reference recording, its transcript, and the language code
 * that decides sentence limits and rule FST use.
 */
package offlinetts.models

class VoiceReference constructor(
  val audio: offlinetts.models.ReferenceAudio,
  val text: String,
  val languageCode: String,
) {
  /**
   * Leaves languageCode empty, which the synthesizer's zh prefix test never matches, so rule FSTs
   * stay off.
   */
  constructor(audio: offlinetts.models.ReferenceAudio, text: String) : this(audio, text, "")

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is VoiceReference) return false

    if (audio != other.audio) return false
    if (text != other.text) return false
    if (languageCode != other.languageCode) return false

    return true
  }

  override fun hashCode(): Int {
    var result = audio.hashCode()
    result = 31 * result + text.hashCode()
    result = 31 * result + languageCode.hashCode()
    return result
  }

  override fun toString(): String {
    return "VoiceReference(audio=$audio, text=$text, languageCode=$languageCode)"
  }

}
