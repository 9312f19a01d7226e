package com.solviria.app.reader.backgroundmusic.model

/** The tabs of the background-music picker: the built-in tracks or the user's own files. */
enum class BackgroundMusicTab {
    INTERNAL,
    EXTERNAL,
}
