/*
 * Callback told the new night mode state.
 */
package com.solviria.app.reader.widget

interface NightModeListener {
    fun onNightModeChanged(
        isNight: Boolean
    )
}
