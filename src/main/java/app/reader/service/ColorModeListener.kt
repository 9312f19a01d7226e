package app.reader.service

import app.model.ReaderTheme

/** Told when the reader's colour theme changes, so the app can follow it. */
fun interface ColorModeListener {
    fun onColorModeChangeInReader(colorMode: ReaderTheme)
}
