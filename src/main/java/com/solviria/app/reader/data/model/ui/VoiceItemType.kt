/*
 * Enumerates voice-list row kinds, each with an integer code.
 */
package com.solviria.app.reader.data.model.ui

enum class VoiceItemType(val value: Int) {
    LANG_LABEL(100),
    LOCAL_VOICE_ITEM(101),
    REMOTE_VOICE_ITEM(102),
    CLONE_VOICE_ITEM(103),
    OFFLINE_VOICE_ITEM(104);

    companion object {
        /**
         * Returns null for any unmatched code.
         */
        fun fromValue(value:Int): VoiceItemType? {
            return VoiceItemType.entries.find { it.value == value }
        }
    }
}
