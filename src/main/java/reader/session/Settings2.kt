package reader.session

interface Settings2 {
    fun resolveVoice(bookId: String): String
    fun isSupported(bookId: String): Boolean = true

    object AutoVoiceProvider : Settings2 {
        override fun resolveVoice(bookId: String): String = "AUTO"
    }

    companion object {
        /**
         * Volatile makes every thread read the current provider. The setter is private, so callers
         * cannot replace it.
         */
        @Volatile
        var provider: Settings2 = AutoVoiceProvider
            private set
    }
}
