package com.solviria.app.core.extensions

import com.blankj.utilcode.util.Utils
import java.io.File

/**
 * Copies this file into the app's cache directory (same name, replacing an older copy) and returns
 * the copy's path, so a file picked from elsewhere stays readable after its source goes away.
 * Throws if the file cannot be read or written.
 */
fun File.copyToAppCache(): String {
    val target = File(Utils.getApp().cacheDir, name)
    if (target.absolutePath != absolutePath) copyTo(target, overwrite = true)
    return target.absolutePath
}
