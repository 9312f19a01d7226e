/*
 * Separates the two offline voice asset kinds: demo and reference.
 */
package com.solviria.app.reader.tts.offline

enum class OfflineVoiceAssetKind {
    DEMO,
    REFERENCE
}
