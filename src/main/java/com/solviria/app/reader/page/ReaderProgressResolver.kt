/*
 * Pure checks that choose between saved reading progress and active text-to-speech state. An
 * online book whose non-blank id equals the TTS book id favours TTS; resolveActiveLocator also
 * needs a non-null TTS locator, and FORCE_TTS applies only to the two should-checks.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.ProgressType

import org.readium.r2.shared.publication.Locator

fun resolveActiveLocator(
    persistedLocator: Locator,
    isOnlineBook: Boolean,
    openingBookId: String?,
    activeTtsBookId: String?,
    activeTtsLocator: Locator?
): Locator {
    return if (isOnlineBook &&
        !openingBookId.isNullOrBlank() &&
        openingBookId == activeTtsBookId &&
        activeTtsLocator != null
    ) {
        activeTtsLocator
    } else {
        persistedLocator
    }
}

fun shouldUseTtsProgress(
    useProgressType: ProgressType,
    isOnlineBook: Boolean,
    openingBookId: String?,
    activeTtsBookId: String?
): Boolean {
    return useProgressType == ProgressType.FORCE_TTS ||
        (isOnlineBook &&
            !openingBookId.isNullOrBlank() &&
            openingBookId == activeTtsBookId)
}

fun shouldUseActiveSession(
    useProgressType: ProgressType,
    hasActiveSession: Boolean,
    isSameBook: Boolean
): Boolean {
    // A live session is needed in every case; FORCE_TTS only drops the same-book condition.
    return hasActiveSession && (useProgressType == ProgressType.FORCE_TTS || isSameBook)
}
