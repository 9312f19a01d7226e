package com.solviria.app.reader.tts.uistates

/**
 * Gender selector for the TTS voice list.
 */
enum class VoiceGenderFilter(val serverValue: String) {
    /**
     * serverValue is the string sent to the server, so it must not change with the enum name.
     */
    MALE("male"),
    FEMALE("female");
}
