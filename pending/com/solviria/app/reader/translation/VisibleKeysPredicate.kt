package com.solviria.app.reader.translation

import app.translation.NativeTranslationViewport
import com.solviria.reader.nativ.translation.NativeTranslationParagraph

/**
 * True when the viewport reports this paragraph as visible; otherwise false.
 */
private fun isVisibleKey(viewport: NativeTranslationViewport, paragraph: NativeTranslationParagraph)=
    viewport.isVisible(paragraph)
