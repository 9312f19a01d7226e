/*
 * Maps a music selection to a tab: External goes to EXTERNAL and every other case goes to
 * INTERNAL.
 */
package backgroundmusic

import com.solviria.app.reader.backgroundmusic.model.BackgroundMusicTab

internal fun BackgroundMusicSelection.toTab(): BackgroundMusicTab = when (this) {
    // Off shares the INTERNAL tab with built-in tracks.
    BackgroundMusicSelection.Off,
    is BackgroundMusicSelection.BuiltIn -> BackgroundMusicTab.INTERNAL
    BackgroundMusicSelection.External -> BackgroundMusicTab.EXTERNAL
}
