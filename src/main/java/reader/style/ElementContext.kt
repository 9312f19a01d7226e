/*
 * Bundles an element's tag, classes, optional id and ancestor chain with rendering settings. Unset
 * settings default to a light theme, reflowable layout, zero width, reader mode and a 1.5
 * line-height scale.
 */
package reader.style

import com.solviria.reader.nativ.css.override.NativeCssMode
import com.solviria.reader.nativ.css.override.Theme
import app.color.ElementCtx as AncestorElement

data class ElementContext(
    val tagName: String,
    val classes: List<String>,
    val idValue: String?,
    val ancestorChain: List<AncestorElement>,
    val theme: Theme = Theme.LIGHT,
    val langPrefix: String? = null,
    val renditionLayout: String = "reflowable",
    val viewportWidthPx: Int = 0,
    val mode: NativeCssMode = NativeCssMode.READER,
    val attributes: Map<String, String> = emptyMap(),
    val lineHeightScale: Float = 1.5f
)
