/*
 * Rewrites, in place, each svg element that wraps exactly one image into a plain XHTML img,
 * keeping the image's source, size, alt, style and class.
 */
package com.solviria.reader.nativ.legado.model.localBook

import org.jsoup.nodes.Element

fun convertSvgToImg(bodyElement: Element) {
    bodyElement.select("svg").forEach { svg ->
        val imageElement = svg.children().singleOrNull()?.takeIf { it.normalName() == "image" }
            ?: return@forEach
        // xlink:href takes priority over href, and an svg whose image has neither is left
        // unchanged.
        val src = imageElement.attr("xlink:href")
            .ifBlank { imageElement.attr("href") }
            .ifBlank { return@forEach }
        val width = imageElement.attr("width")
        val height = imageElement.attr("height")
        val alt = imageElement.attr("alt")
        val style = imageElement.attr("style")
        val className = imageElement.attr("class")

        svg.tagName("img", "http://www.w3.org/1999/xhtml")
        // Drops the svg's own attributes and its image child, so only the copied attributes
        // remain.
        svg.clearAttributes()
        svg.empty()
        svg.attr("src", src)
        if (width.isNotBlank()) svg.attr("width", width)
        if (height.isNotBlank()) svg.attr("height", height)
        if (alt.isNotBlank()) svg.attr("alt", alt)
        if (style.isNotBlank()) svg.attr("style", style)
        if (className.isNotBlank()) svg.attr("class", className)
    }
}
