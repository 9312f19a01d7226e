/*
 * Selects how chunk text is fed to synthesis: plain text or SSML.
 */
package com.solviria.app.reader.tts.chunk.feed

enum class ChunkFeedMode {
    PLAIN,
    SSML
}
