/*
 * Labels eight possible outcomes of an override step, such as clamped or dropped.
 */
package com.solviria.reader.nativ.css.override

enum class OverrideDecision {
    CLAMPED, DROPPED, DEFAULT_MERGED, REPLACED,
    CLEARED, PRESERVED, GUARDED, CONTRAST_ADJUSTED
}
