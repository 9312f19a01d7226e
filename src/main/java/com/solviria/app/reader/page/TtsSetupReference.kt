/*
 * Forwards a TtsViewModel unchanged to the fragment's setupTts, as a callable.
 */
package com.solviria.app.reader.page

import com.solviria.app.reader.tts.TtsViewModel

internal class TtsSetupReference(private val fragment: VisualReaderFragment) {
    operator fun invoke(param: TtsViewModel) {
        fragment.setupTts(param)
    }
}
