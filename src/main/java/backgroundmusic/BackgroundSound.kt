/*
 * A sound entry with day, night and selected icon URLs plus its audio URL.
 */
package backgroundmusic

data class BackgroundSound(
    val id: String,
    val name: String,
    val dayIconUrl: String,
    val nightIconUrl: String,
    val selectedIconUrl: String,
    val audioUrl: String,
)
