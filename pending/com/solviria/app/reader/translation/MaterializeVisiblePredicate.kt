package com.solviria.app.reader.translation

import app.translation.NativeTranslationViewport
import com.solviria.reader.nativ.translation.NativeTranslationParagraph

/**
 * Same test as isVisibleKey; both defer to viewport.isVisible.
 */
private fun materializeVisiblePredicate(viewport: NativeTranslationViewport, paragraph: NativeTranslationParagraph)=
    viewport.isVisible(paragraph)
