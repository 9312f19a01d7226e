// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; HTML templates used to draw decoration styles in web content, keyed by style class.
package org.readium.r2.navigator.html

import kotlin.reflect.KClass
import org.readium.r2.navigator.Decoration

/** How to draw a decoration style in HTML: [element] builds the markup, [stylesheet] its CSS. */
public data class HtmlDecorationTemplate(
    val layout: Layout = Layout.BOUNDS,
    val width: Width = Width.WRAP,
    val element: (Decoration) -> String = { "<div/>" },
    val stylesheet: String? = null,
) {
    public enum class Layout { BOUNDS, BOXES }
    public enum class Width { WRAP, BOUNDS, VIEWPORT, PAGE }
}

/** Templates per decoration style class. */
public class HtmlDecorationTemplates(
    private val styles: MutableMap<KClass<*>, HtmlDecorationTemplate> = mutableMapOf(),
) {
    public operator fun <S : Decoration.Style> get(style: KClass<S>): HtmlDecorationTemplate? = styles[style]
    public operator fun <S : Decoration.Style> set(style: KClass<S>, template: HtmlDecorationTemplate) { styles[style] = template }
    public fun copy(): HtmlDecorationTemplates = HtmlDecorationTemplates(styles.toMutableMap())
}
