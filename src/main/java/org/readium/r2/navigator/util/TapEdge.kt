package org.readium.r2.navigator.util

/**
 * Edge area where a Tap/Click was intercepted.
 */
public enum class TapEdge {

    /**
     * Only the axis is recorded. Which side was tapped is not.
     */
    Horizontal,

    Vertical,
}
