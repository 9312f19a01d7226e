/*
 * Builds a Readium utterance source over a publication and splits its text into sentences.
 */
package com.solviria.app.reader.tts.chunk

import org.readium.navigator.media.tts.TtsUtteranceSource
import org.readium.r2.shared.ExperimentalReadiumApi
import org.readium.r2.shared.publication.Locator
import org.readium.r2.shared.publication.Publication
import org.readium.r2.shared.util.tokenizer.TextUnit
import org.readium.r2.shared.util.tokenizer.DefaultTextContentTokenizer

/**
 * 创建按句子切分文本的 utterance 源。
 */
@OptIn(ExperimentalReadiumApi::class)
object ChunkUtteranceSourceFactory {
    /**
     * The tokenizer factory receives a language, so sentence splitting follows that language; the
     * initial locator, which may be null, is passed straight to the source.
     */
    fun createUtteranceSource(
        publication: Publication,
        initialLocator: Locator?,
    ): TtsUtteranceSource = TtsUtteranceSource(
        publication,
        { language -> DefaultTextContentTokenizer(TextUnit.Sentence, language) },
        initialLocator,
    )
}
