/*
 * Builds the default settings by position, so each argument must line up with the
 * LegadoTxtSettings constructor order. Shifting a parameter there would move these values into the
 * wrong settings without any error. Nulls leave those settings unset.
 */
package org.readium.adapter.txtlegado.navigator

import org.readium.r2.navigator.preferences.ColumnCount
import org.readium.r2.navigator.preferences.ReadingProgression
import org.readium.r2.navigator.preferences.Spread
import org.readium.r2.navigator.preferences.Theme

fun createDefaults(): LegadoTxtSettings {
    return LegadoTxtSettings(
        null,
        null,
        null,
        null,
        null,
        ColumnCount.ONE,
        null,
        1.0,
        1.0,
        null,
        null,
        null,
        null,
        null,
        null,
        0.0,
        null,
        null,
        false,
        ReadingProgression.LTR,
        false,
        Spread.AUTO,
        null,
        null,
        false,
        Theme.LIGHT,
        null,
        false,
        null,
        false,
        false
    )
}
