/*
 * Reads the whole file into memory and returns its bytes as Base64 text on one line, with no line
 * breaks.
 */
package com.solviria.app.core.extensions

import android.util.Base64
import java.io.File

fun File.toBase64(): String {
    val bytes = this.readBytes()
    return Base64.encodeToString(bytes, Base64.NO_WRAP)
}
