/*
 * Outcome of comparing two locations; UNRESOLVED means no shared comparable basis.
 */
package com.solviria.reader.nativ.navigator

enum class NativeLocationOrder {
    BEFORE,
    EQUAL,
    AFTER,
    UNRESOLVED,
}
