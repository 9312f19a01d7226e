/*
 * Holds the music selection and volume, defaulting to off at volume 42.
 */
package backgroundmusic

data class BackgroundMusicSettings(
    val selection: BackgroundMusicSelection = BackgroundMusicSelection.Off,
    val volume: Int = 42,
) {
    companion object {
        val Default = BackgroundMusicSettings()
    }
}
