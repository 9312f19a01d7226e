/*
 * Each recordOutcome call bumps the counter matching the outcome, then wraps the outcome in a
 * DecodeResult and invokes the reporter; recordChunkFailure only reports. The counters are
 * AtomicLong, so concurrent callers cannot lose increments.
 */
package metrics

import com.solviria.reader.nativ.codec.DecodeOutcome
import java.util.concurrent.atomic.AtomicLong

/**
 * Counts decode outcomes per kind and passes each event on to the reporter.
 */
class DecodeMetrics(private val reporter: OutcomeReporter) {

    private val successCount = AtomicLong(0)

    private val offsetMismatchCount = AtomicLong(0)

    private val stepMismatchCount = AtomicLong(0)

    private val textFallbackCount = AtomicLong(0)

    private val spineMismatchCount = AtomicLong(0)

    private val totalFailCount = AtomicLong(0)

    fun recordOutcome(outcome: DecodeOutcome) {
        // Used as an expression, the when must be exhaustive, so each outcome maps to exactly one
        // counter.
        when (outcome) {
            DecodeOutcome.SUCCESS -> successCount
            DecodeOutcome.OFFSET_MISMATCH -> offsetMismatchCount
            DecodeOutcome.STEP_MISMATCH -> stepMismatchCount
            DecodeOutcome.TEXT_FALLBACK -> textFallbackCount
            DecodeOutcome.SPINE_MISMATCH -> spineMismatchCount
            DecodeOutcome.TOTAL_FAIL -> totalFailCount
        }.incrementAndGet()
        reporter(DecodeResult.CodecDecode(outcome))
    }

    /**
     * Chunk failures are reported without touching any counter.
     */
    fun recordChunkFailure(chunkId: String) = reporter(
        DecodeResult.TtsChunkDecodeFail(chunkId)
    )

    sealed class DecodeResult {
        data class CodecDecode(val outcome: DecodeOutcome) : DecodeResult()
        data class TtsChunkDecodeFail(val chunkId: String) : DecodeResult()
    }

    /**
     * Extends a function type, so reporter(...) invokes it directly.
     */
    interface OutcomeReporter : (DecodeResult) -> Unit

}
