/*
 * Three background music choices: off, a built-in track with id, name and audio URL, or an
 * external source.
 */
package backgroundmusic

sealed interface BackgroundMusicSelection {
    data object Off : BackgroundMusicSelection

    data class BuiltIn(
        val soundId: String,
        val soundName: String,
        val audioUrl: String,
    ) : BackgroundMusicSelection

    data object External : BackgroundMusicSelection
}
