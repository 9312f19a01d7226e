/*
 * Names six feature batches that gate override passes. The pipeline runs a gated pass only when
 * that batch's flag is exactly true, so a missing key counts as off.
 */
package com.solviria.reader.nativ.css.override

enum class BatchId {
    BATCH_1,
    BATCH_2,
    BATCH_3,
    BATCH_4,
    BATCH_5,
    BATCH_6,
    ;

    companion object {
        /** All batches default to enabled. */
        val DEFAULT_FLAGS: Map<BatchId, Boolean> = entries.associateWith { true }

        private val ALL_ON: Map<BatchId, Boolean> = entries.associateWith { true }

        private val ALL_OFF: Map<BatchId, Boolean> = entries.associateWith { false }
    }
}
