/*
 * Picks a text-to-speech player from a string, defaulting to EXO_PLAYER.
 */
package com.solviria.app.data.model.enums

enum class TTSPlayer(val value: String) {
    EXO_PLAYER("exo"),
    MEDIA_PLAYER("mediaPlayer");

    companion object {

        fun fromValue(value: String?): TTSPlayer {
            // Lookup ignores case: "MediaPlayer" lowercases to "mediaplayer" and matches
            // MEDIA_PLAYER, while null or unknown input gives EXO_PLAYER.
            val key = value?.lowercase() ?: return EXO_PLAYER
            return map[key] ?: EXO_PLAYER
        }

        private val map = entries.associateBy { it.value.lowercase() }
    }

}
