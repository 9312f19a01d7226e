package com.solviria.app.reader.tts.offline

internal object OfflineSynthesizer {
    // onDiscard runs on every path that does not end in onComplete, including failures.
    fun synthesize(
        text: String,
        isValid: () -> Boolean,
        synthesize: (String, (FloatArray) -> Boolean) -> Unit,
        onSamples: (FloatArray) -> Boolean,
        onComplete: () -> Unit,
        onDiscard: () -> Unit,
    ): Boolean {
        // Set only after onComplete returns, so a throwing onComplete still triggers onDiscard.
        var success = false
        try {
            if (!isValid()) return false
            var accepted = true
            var emitted = 0L
            synthesize(text) { samples ->
                // Once a chunk is rejected or the session turns invalid, later chunks are refused.
                accepted = accepted && isValid() && run {
                    check(samples.isNotEmpty()) { "Offline synthesis returned empty PCM" }
                    emitted += samples.size
                    onSamples(samples)
                }
                accepted
            }
            if (accepted && isValid()) {
                // A run with every chunk accepted but no chunks at all fails here and is
                // discarded.
                check(emitted > 0L) { "Offline synthesis produced no PCM" }
                onComplete()
                success = true
                return true
            }
            return false
        } finally {
            if (!success) onDiscard()
        }
    }
}
