package com.solviria.app.core.extensions

import android.text.Html
import android.text.Spanned
import com.solviria.app.core.base.app.BaseApp
import com.solviria.app.resource.R

/**
 * String 的 null 空和空字符串提供默认值字符串
 */

fun String?.orDefault(default: String = BaseApp.getInstance().getString(R.string.str_unknown)) =
    if (this.isNullOrEmpty()) default else this

/**
 * Double 为 null NaN Infinity 时，提供默认值
 */

fun Double?.finiteOrDefault(default: Double = 0.0) =
    if (this != null && this.isFinite()) this else default



fun String.parseHtml(): Spanned {
    return Html.fromHtml(this, Html.FROM_HTML_MODE_COMPACT)
}


fun String?.toFiniteDoubleOrNull(): Double? {
    val d = this?.toDoubleOrNull() ?: return null
    return if (d.isFinite()) d else null
}

/**
 * A book title fit to store and show: never null, without surrounding whitespace or line breaks.
 */
fun String?.toSafeTitle(): String = this.orEmpty().trim()
