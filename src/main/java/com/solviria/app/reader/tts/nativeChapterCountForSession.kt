/*
 * Exposes the view model's native chapter count, which may be null.
 */
package com.solviria.app.reader.tts

internal fun nativeChapterCountForSession(
    viewModel: TtsViewModel,
): Int? = viewModel.nativeChapterCountForSession()
