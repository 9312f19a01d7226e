/*
 * Moves whitespace out of a Readium Locator's highlight: trimLocator delegates to trimLocatorText,
 * which trims the highlight, appends its leading whitespace to text.before, drops the trailing
 * whitespace and shifts a numeric charOffsetInChapter in otherLocations by the leading count.
 */
package com.solviria.app.reader

import org.readium.r2.shared.publication.Locator

/**
 * 去除locator前后空格
 */
internal fun Locator.trimLocator() = trimLocatorText()

/**
 * 去除locator文本前后空格
 * 1. 如果highlight前后有空格，去除highlight文本前后空格
 * 2. 更新locations中locations字段charOffsetInChapter的值
 * 3. 将空格转移到text.before中
 */
private fun Locator.trimLocatorText(): Locator {
    val highlight = this.text.highlight ?: return this
    val trimmed = highlight.trim()
    val spaceSize = highlight.length - trimmed.length
    // The locator comes back unchanged when there is nothing to trim or when the highlight is only
    // whitespace.
    if (spaceSize == 0 || trimmed.isEmpty()) {
        return this
    }
    // The leading spaces: they move into text.before (the trailing ones are dropped)
    val lastTrim = highlight.substring(0, highlight.indexOf(trimmed))

    // 设置locations中charOffsetInChapter
    val oldMap = this.locations.otherLocations.toMutableMap()
    (oldMap["charOffsetInChapter"] as? Number)
        ?.toInt()
        ?.let { oldMap["charOffsetInChapter"] = it + lastTrim.length }
    val newLocations = this.locations.copy(
        otherLocations = oldMap
    )

    // Example: highlight "  ab " with before "x" and charOffsetInChapter 10 becomes highlight
    // "ab", before "x  " and offset 12.
    return this.copy(
        locations = newLocations,
        text = this.text.copy(
            before = this.text.before.orEmpty() + lastTrim,
            highlight = trimmed
        )
    )
}
