/*
 * Describes the overflow state Readium's overflowable navigator asks for, built from three
 * constructor flags. The reading progression is always left-to-right.
 */
package com.solviria.reader.nativ.navigator

import org.readium.r2.navigator.OverflowableNavigator
import org.readium.r2.navigator.preferences.Axis
import org.readium.r2.navigator.preferences.ReadingProgression

@OptIn(org.readium.r2.shared.ExperimentalReadiumApi::class)
internal class CurrentOverflow(
    override val scroll: Boolean,
    override val isOneHandedModeSupported: Boolean,
    override val isClickToPageSupported: Boolean,
) : OverflowableNavigator.Overflow {
    override val readingProgression: ReadingProgression = ReadingProgression.LTR

    /**
     * Scroll mode moves along the vertical axis, and paginated mode moves along the horizontal
     * axis.
     */
    val axis: Axis = if (scroll) Axis.VERTICAL else Axis.HORIZONTAL
}
