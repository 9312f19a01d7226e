// Stand-in for the Readium toolkit (not served by any registry): written from this project's callers; CSS values and font-face declarations handed to the EPUB navigator.
package org.readium.r2.navigator.epub.css

import org.readium.r2.navigator.preferences.FontFamily

/** A CSS color. */
public sealed class Color {
    public abstract fun toCss(): String

    public data class Hex(val value: String) : Color() { override fun toCss(): String = value }
    public data class Int(val value: kotlin.Int) : Color() {
        override fun toCss(): String = String.format("#%06X", value and 0xFFFFFF)
    }
}

/** ReadiumCSS "rs" variables (colors of links, selection...); null leaves the default. */
public data class RsProperties(
    val linkColor: Color? = null,
    val visitedColor: Color? = null,
    val selectionBackgroundColor: Color? = null,
    val selectionTextColor: Color? = null,
    val overrides: Map<String, String?> = emptyMap(),
) {
    /** The CSS variables, e.g. "--RS__linkColor" -> "#0000EE". */
    public fun toCssProperties(): Map<String, String> = buildMap {
        linkColor?.let { put("--RS__linkColor", it.toCss()) }
        visitedColor?.let { put("--RS__visitedColor", it.toCss()) }
        selectionBackgroundColor?.let { put("--RS__selectionBackgroundColor", it.toCss()) }
        selectionTextColor?.let { put("--RS__selectionTextColor", it.toCss()) }
        overrides.forEach { (k, v) -> if (v != null) put(k, v) }
    }
}

public enum class FontStyle(public val css: String) { NORMAL("normal"), ITALIC("italic") }

/** One @font-face: sources (asset paths), style and weight range. */
public data class FontFaceDeclaration(
    val fontFamily: String,
    val sources: List<String>,
    val fontStyle: FontStyle? = null,
    val fontWeight: IntRange? = null,
) {
    public fun toCss(): String = buildString {
        append("@font-face { font-family: \"").append(fontFamily).append("\"; ")
        append("src: ").append(sources.joinToString(", ") { "url(\"$it\")" }).append("; ")
        fontStyle?.let { append("font-style: ").append(it.css).append("; ") }
        fontWeight?.let { append("font-weight: ").append(if (it.first == it.last) "${it.first}" else "${it.first} ${it.last}").append("; ") }
        append("}")
    }
}

/** Builds one @font-face of a family. */
public class MutableFontFaceDeclaration(private val fontFamily: String) {
    private val sources = mutableListOf<String>()
    private var fontStyle: FontStyle? = null
    private var fontWeight: IntRange? = null

    public fun addSource(path: String) { sources.add(path) }
    public fun setFontStyle(style: FontStyle) { fontStyle = style }
    public fun setFontWeight(weight: IntRange) { fontWeight = weight }
    public fun setFontWeight(weight: Int) { fontWeight = weight..weight }

    public fun toFontFaceDeclaration(): FontFaceDeclaration = FontFaceDeclaration(fontFamily, sources.toList(), fontStyle, fontWeight)
}

/** A font family with its faces and alternate families. */
public data class FontFamilyDeclaration(
    val fontFamily: FontFamily,
    val alternates: List<FontFamily>,
    val fontFaces: List<FontFaceDeclaration>,
)

/** Builds a font family declaration face by face. */
public class MutableFontFamilyDeclaration(private val fontFamily: FontFamily, private val alternates: List<FontFamily> = emptyList()) {
    private val fontFaces = mutableListOf<FontFaceDeclaration>()

    public fun addFontFace(builderAction: MutableFontFaceDeclaration.() -> Unit) {
        fontFaces.add(MutableFontFaceDeclaration(fontFamily.name).apply(builderAction).toFontFaceDeclaration())
    }

    public fun toFontFamilyDeclaration(): FontFamilyDeclaration = FontFamilyDeclaration(fontFamily, alternates, fontFaces.toList())
}
