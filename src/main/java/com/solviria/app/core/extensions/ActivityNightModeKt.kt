/*
 * Forces light or dark theme on one activity, called directly or from a hosted fragment, through
 * the AppCompat delegate's local night mode.
 */
package com.solviria.app.core.extensions

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import app.log.ReaderLogger

/**
 * Activity中夜间模式设置扩展函数
 */

fun AppCompatActivity.setNightMode(isNight: Boolean) {
    ReaderLogger.debug("night", "setLocalNightMode:isNight=$isNight")
    val mode = if (isNight) AppCompatDelegate.MODE_NIGHT_YES else AppCompatDelegate.MODE_NIGHT_NO
    // Skipped when unchanged, since assigning a new mode can recreate the activity.
    if (delegate.localNightMode != mode) {
        delegate.localNightMode = mode
    }
}

fun Fragment.setFragmentNightMode(isNight: Boolean) {
    (requireActivity() as? AppCompatActivity)?.setNightMode(isNight)
}
