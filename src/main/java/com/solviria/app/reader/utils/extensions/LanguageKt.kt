package com.solviria.app.reader.utils.extensions

import org.readium.r2.shared.util.Language

fun Language.resolveLanguage(): String {
    var l = removeRegion().locale.language
    // An empty primary language falls back to the full code.
    if (l.isEmpty()) l = code
    // Maps these two language display names to the code "zh".
    if (l == "\u7b80\u4F53\u4E2D\u6587" || l == "\u4E2D\u6587")
        l = "zh"
    return l
}
