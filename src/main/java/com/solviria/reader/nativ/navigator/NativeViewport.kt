/*
 * Holds a viewport's width and height; valid only when both exceed zero.
 */
package com.solviria.reader.nativ.navigator

internal data class NativeViewport(val width: Int, val height: Int) {
    val isValid: Boolean
        get() = width > 0 && height > 0
}
