package com.solviria.app.reader.tts.chunk.feed

import app.log.ReaderLogger
import com.zenvivo.customSynthesize.library.chunk.ChunkRequest
import com.zenvivo.customSynthesize.library.chunk.TextSource

/**
 * Rebuilds an SSML batch for a retry: only the text after [coveredTextEnd] (the part whose audio
 * did not arrive) is sent again. The request carries the plain remaining text (endpoint) and the
 * SSML with the covered text cut out (payload); every tag is kept, so voices and roles still
 * apply. Written from its caller.
 */
internal object RetryBatchBuilder {

    fun build(originalBatch: TextSource, coveredTextEnd: Int, tag: String): ChunkRequest? {
        val text = originalBatch.text
        val start = coveredTextEnd.coerceIn(0, text.length)
        val remaining = text.substring(start)
        if (remaining.isBlank()) {
            ReaderLogger.debug(tag, "SSML_RETRY nothing left, batchId=${originalBatch.id}, coveredTextEnd=$coveredTextEnd")
            return null
        }
        // Characters are matched without white space, which the SSML may lay out differently.
        val skip = text.substring(0, start).count { !it.isWhitespace() }
        val ssml = sliceSsml(originalBatch.ssml, skip)
        if (ssml == null) {
            ReaderLogger.warn(tag, "SSML_RETRY text not found in SSML, batchId=${originalBatch.id}, coveredTextEnd=$coveredTextEnd")
            return null
        }
        return ChunkRequest(remaining, ssml)
    }

    /**
     * [ssml] without its first [skip] spoken (non-white-space) characters; tags stay, an entity
     * counts as one character. Null when the SSML is malformed or holds fewer characters.
     */
    fun sliceSsml(ssml: String, skip: Int): String? {
        val out = StringBuilder(ssml.length)
        var toSkip = skip
        var i = 0
        while (i < ssml.length) {
            val c = ssml[i]
            val len = when (c) {
                '<' -> ssml.indexOf('>', i).let { if (it < 0) return null else it - i + 1 }
                '&' -> ssml.indexOf(';', i).let { if (it < 0) 1 else it - i + 1 }
                else -> 1
            }
            when {
                c == '<' || toSkip == 0 -> out.append(ssml, i, i + len)
                !c.isWhitespace() -> toSkip--
            }
            i += len
        }
        return if (toSkip > 0) null else out.toString()
    }
}
