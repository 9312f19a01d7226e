package com.solviria.reader.nativ.css.font

/** Decision taken when loading a font. */
enum class LoadDecision {
    /**
     * Only the font-loading outcomes listed here exist, so any switch over this enum must handle
     * all five.
     */
    MUST_LOAD_FUNCTIONAL,
    MUST_LOAD_FALLBACK_GLYPH,
    SKIP_DECORATIVE,
    LOAD_FAILED,
    TIMEOUT,
}
