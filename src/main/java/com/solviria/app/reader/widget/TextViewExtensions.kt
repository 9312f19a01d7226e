/*
 * Runs the TextView's own onPreDraw once, just before its next draw pass.
 */
package com.solviria.app.reader.widget

import android.widget.TextView
import androidx.core.view.OneShotPreDrawListener

internal fun TextView.runOnPreDraw() {
    OneShotPreDrawListener.add(this) { onPreDraw() }
}
