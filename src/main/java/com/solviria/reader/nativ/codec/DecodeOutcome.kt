/*
 * Categories for how decoding of one CFI endpoint ended, reported to metrics.
 */
package com.solviria.reader.nativ.codec

/**
 * 单端点解码结果分类。
 */
enum class DecodeOutcome {
    SUCCESS,
    OFFSET_MISMATCH,
    STEP_MISMATCH,
    TEXT_FALLBACK,
    SPINE_MISMATCH,
    TOTAL_FAIL,
}
