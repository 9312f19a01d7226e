/*
 * Maps a book id to a voice name through a shared volatile provider, which by default answers
 * "AUTO" and supports every id.
 */
package reader.session

interface VoiceProvider {
    fun resolveVoice(bookId: String): String
    fun isSupported(bookId: String): Boolean = true

    object AutoVoiceProvider : VoiceProvider {
        override fun resolveVoice(bookId: String): String = "AUTO"
    }

    companion object {
        @Volatile
        var provider: VoiceProvider = AutoVoiceProvider
            private set
    }
}
