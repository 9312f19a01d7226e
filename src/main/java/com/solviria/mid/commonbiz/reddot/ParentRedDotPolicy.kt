package com.solviria.mid.commonbiz.reddot

/**
 * How a parent red dot's visibility follows its children (see RedDotEngine):
 * AUTO shows the parent while any child is visible; CLICK_CONSUME also hides it once the parent
 * itself was clicked.
 */
enum class ParentRedDotPolicy {
    AUTO,
    CLICK_CONSUME
}
