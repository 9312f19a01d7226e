/*
 * Closed set of stream chunk kinds tagged by fixed strings; only ERROR carries optional data.
 */
package ai.chunk

sealed class StreamChunk(private val value: String) {
    companion object;

    object AnswerChunk : StreamChunk("AI_ANSWER_CHUNK")
    object EndChunk : StreamChunk("END")
    data class ERROR(val data: String? =null) : StreamChunk("ERROR")
    object UnknownChunk : StreamChunk("unknown")
}
