/*
 * Holds non-negative top and bottom pixel insets as a value with structural equality.
 */
package org.readium.r2.navigator.txt

public class TxtContentInsetsPx(public val top: Int = 0, public val bottom: Int = 0) {
    /**
     * Negative insets throw IllegalArgumentException at construction, so every instance has both
     * sides at zero or more.
     */
    init {
        require(top >= 0) { "top must be greater than or equal to 0" }
        require(bottom >= 0) { "bottom must be greater than or equal to 0" }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TxtContentInsetsPx) return false
        if (top != other.top) return false
        if (bottom != other.bottom) return false
        return true
    }

    /**
     * Folds both fields so that equal insets share a hash; for example top 2 and bottom 3 give 2 *
     * 31 + 3 = 65.
     */
    override fun hashCode(): Int {
        return top.hashCode() * 31 + bottom.hashCode()
    }

    override fun toString(): String {
        return "TxtContentInsetsPx(top=$top, bottom=$bottom)"
    }
}
