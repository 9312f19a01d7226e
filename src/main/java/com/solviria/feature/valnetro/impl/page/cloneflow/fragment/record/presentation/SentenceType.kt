package com.solviria.feature.valnetro.impl.page.cloneflow.fragment.record.presentation

/**
 * Position of a sentence in the voice cloning recording flow:
 * - FIRST: the first sentence
 * - MIDDLE: a sentence between the first and the last
 * - LAST: the final sentence
 */
enum class SentenceType {
    /**
     * Declared in flow order, so ordinal and compareTo follow sentence position.
     */
    FIRST,
    MIDDLE,
    LAST
}
