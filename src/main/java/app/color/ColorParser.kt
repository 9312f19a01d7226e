/*
 * Turns a CSS colour string into a packed ARGB int. It normalises the text and dispatches on its
 * prefix: hex digits go to parseHex, rgb and hsl forms have their arguments pulled out by
 * functionArgs and converted one by one, and anything else is looked up in NAMED with full alpha
 * added. Every step returns null on the first piece it cannot read, and parseColor passes that
 * null straight out. All successful paths end in argb, which puts alpha in the top byte.
 */
package app.color

import kotlin.math.roundToInt

/**
 * Parses CSS colour values into ARGB ints: `#rgb`, `#rgba`, `#rrggbb`, `#rrggbbaa`,
 * `rgb()/rgba()` (numbers or percentages, comma or space separated, optional `/ alpha`),
 * `hsl()/hsla()`, `transparent` and the CSS named colours. Values it cannot resolve to a fixed
 * colour (`currentColor`, `inherit`, `var(...)`, malformed input) give null.
 */
object ColorParser {

    fun parseColor(value: String?): Int? {
        // Lower-casing and dropping a trailing !important make "RED !important" resolve like
        // "red". A null input returns null at this point.
        val v = value?.trim()?.lowercase()?.removeSuffix("!important")?.trim() ?: return null
        if (v.isEmpty()) return null
        return when {
            v.startsWith("#") -> parseHex(v.substring(1))
            v.startsWith("rgb(") || v.startsWith("rgba(") -> parseRgb(functionArgs(v) ?: return null)
            v.startsWith("hsl(") || v.startsWith("hsla(") -> parseHsl(functionArgs(v) ?: return null)
            // transparent is 0, meaning zero alpha over black. A named colour is stored without
            // alpha, so "red" (0xFF0000) gets 0xFF added on top and becomes 0xFFFF0000.
            v == "transparent" -> 0
            else -> NAMED[v]?.let { it or (0xFF shl 24) }
        }
    }

    private fun parseHex(hex: String): Int? {
        // Any non-hex character rejects the whole value before any digit is read.
        if (hex.any { Character.digit(it, 16) < 0 }) return null
        fun d(i: Int) = Character.digit(hex[i], 16)
        val (r, g, b, a) = when (hex.length) {
            // Short forms double each digit: multiplying by 17 maps f to 255 and 8 to 136, so #f80
            // becomes 0xFFFF8800.
            3 -> listOf(d(0) * 17, d(1) * 17, d(2) * 17, 255)
            4 -> listOf(d(0) * 17, d(1) * 17, d(2) * 17, d(3) * 17)
            // Long forms read two digits per channel, with the high digit times 16. So #ff000080
            // has alpha 128, and any length other than 3, 4, 6 or 8 gives null.
            6 -> listOf(d(0) * 16 + d(1), d(2) * 16 + d(3), d(4) * 16 + d(5), 255)
            8 -> listOf(d(0) * 16 + d(1), d(2) * 16 + d(3), d(4) * 16 + d(5), d(6) * 16 + d(7))
            else -> return null
        }
        // An alpha of 128 or more sets the sign bit, so opaque colours come out as negative Ints.
        return argb(a, r, g, b)
    }

    /** The arguments inside `name( ... )`, split on commas, spaces and `/`. */
    private fun functionArgs(v: String): List<String>? {
        val open = v.indexOf('(')
        val close = v.lastIndexOf(')')
        // The value must end with the closing parenthesis. "rgb(1,2,3) x" is rejected because its
        // last ')' is not the final character.
        if (open < 0 || close != v.length - 1) return null
        // Splitting on comma, space and slash turns "rgb(255, 0, 0 / 50%)" and "rgb(255 0 0 50%)"
        // into the same four-item list. Empty pieces from repeated separators are dropped.
        return v.substring(open + 1, close).split(',', ' ', '/').map { it.trim() }.filter { it.isNotEmpty() }
    }

    private fun parseRgb(args: List<String>): Int? {
        if (args.size != 3 && args.size != 4) return null
        // The non-local return ends parseRgb with null as soon as one channel fails to parse.
        val rgb = args.take(3).map { channel(it) ?: return null }
        // Without a fourth argument the colour is opaque. A plain alpha number is read on a 0..1
        // scale, so 0.5 gives 128.
        val a = if (args.size == 4) alpha(args[3]) ?: return null else 255
        return argb(a, rgb[0], rgb[1], rgb[2])
    }

    private fun parseHsl(args: List<String>): Int? {
        if (args.size != 3 && args.size != 4) return null
        // Hue is taken in degrees, with or without the deg suffix. Other units such as turn fail
        // to parse.
        val h = args[0].removeSuffix("deg").toFloatOrNull() ?: return null
        val s = percent(args[1]) ?: return null
        val l = percent(args[2]) ?: return null
        val a = if (args.size == 4) alpha(args[3]) ?: return null else 255
        // Wraps any hue, negative ones included, into 0..1. For -120: -120 % 360 is -120, adding
        // 360 gives 240, and 240 / 360 ≈ 0.667.
        val hue = ((h % 360f) + 360f) % 360f / 360f
        // q and p are the highest and lowest channel values for this lightness and saturation. For
        // l = 0.5 and s = 1, q = 1 and p = 0.
        val q = if (l < 0.5f) l * (1 + s) else l + s - l * s
        val p = 2 * l - q
        fun toRgb(t0: Float): Int {
            // hue ± 1/3 can fall outside 0..1, so t is shifted back into that range first.
            val t = (t0 + 1f) % 1f
            val c = when {
                t < 1f / 6 -> p + (q - p) * 6 * t
                t < 1f / 2 -> q
                t < 2f / 3 -> p + (q - p) * (2f / 3 - t) * 6
                else -> p
            }
            return (c * 255).roundToInt().coerceIn(0, 255)
        }
        // Red, green and blue sample the hue a third of a turn apart. For hsl(0, 100%, 50%), red
        // reads t = 1/3 and gets q = 1, which is 255, while green and blue get p = 0, giving
        // 0xFFFF0000.
        return argb(a, toRgb(hue + 1f / 3), toRgb(hue), toRgb(hue - 1f / 3))
    }

    /** 0..255 number or 0%..100% percentage, clamped. */
    private fun channel(s: String): Int? =
        if (s.endsWith("%")) s.dropLast(1).toFloatOrNull()?.let { (it * 2.55f).roundToInt().coerceIn(0, 255) }
        else s.toFloatOrNull()?.let { it.roundToInt().coerceIn(0, 255) }

    /** 0..1 number or percentage, as 0..255. */
    private fun alpha(s: String): Int? =
        if (s.endsWith("%")) s.dropLast(1).toFloatOrNull()?.let { (it * 2.55f).roundToInt().coerceIn(0, 255) }
        else s.toFloatOrNull()?.let { (it * 255).roundToInt().coerceIn(0, 255) }

    /**
     * A bare number is read as a percentage too, so "50" and "50%" both give 0.5, clamped into
     * 0..1.
     */
    private fun percent(s: String): Float? =
        s.removeSuffix("%").toFloatOrNull()?.let { (it / 100f).coerceIn(0f, 1f) }

    /**
     * For example, argb(255, 255, 136, 0) packs to 0xFFFF8800.
     */
    private fun argb(a: Int, r: Int, g: Int, b: Int): Int = (a shl 24) or (r shl 16) or (g shl 8) or b

    /** CSS named colours (RGB, opaque). */
    private val NAMED: Map<String, Int> = mapOf(
        "black" to 0x000000, "silver" to 0xC0C0C0, "gray" to 0x808080, "grey" to 0x808080,
        "white" to 0xFFFFFF, "maroon" to 0x800000, "red" to 0xFF0000, "purple" to 0x800080,
        "fuchsia" to 0xFF00FF, "magenta" to 0xFF00FF, "green" to 0x008000, "lime" to 0x00FF00,
        "olive" to 0x808000, "yellow" to 0xFFFF00, "navy" to 0x000080, "blue" to 0x0000FF,
        "teal" to 0x008080, "aqua" to 0x00FFFF, "cyan" to 0x00FFFF, "orange" to 0xFFA500,
        "aliceblue" to 0xF0F8FF, "antiquewhite" to 0xFAEBD7, "aquamarine" to 0x7FFFD4,
        "azure" to 0xF0FFFF, "beige" to 0xF5F5DC, "bisque" to 0xFFE4C4, "blanchedalmond" to 0xFFEBCD,
        "blueviolet" to 0x8A2BE2, "brown" to 0xA52A2A, "burlywood" to 0xDEB887, "cadetblue" to 0x5F9EA0,
        "chartreuse" to 0x7FFF00, "chocolate" to 0xD2691E, "coral" to 0xFF7F50,
        "cornflowerblue" to 0x6495ED, "cornsilk" to 0xFFF8DC, "crimson" to 0xDC143C,
        "darkblue" to 0x00008B, "darkcyan" to 0x008B8B, "darkgoldenrod" to 0xB8860B,
        "darkgray" to 0xA9A9A9, "darkgrey" to 0xA9A9A9, "darkgreen" to 0x006400,
        "darkkhaki" to 0xBDB76B, "darkmagenta" to 0x8B008B, "darkolivegreen" to 0x556B2F,
        "darkorange" to 0xFF8C00, "darkorchid" to 0x9932CC, "darkred" to 0x8B0000,
        "darksalmon" to 0xE9967A, "darkseagreen" to 0x8FBC8F, "darkslateblue" to 0x483D8B,
        "darkslategray" to 0x2F4F4F, "darkslategrey" to 0x2F4F4F, "darkturquoise" to 0x00CED1,
        "darkviolet" to 0x9400D3, "deeppink" to 0xFF1493, "deepskyblue" to 0x00BFFF,
        "dimgray" to 0x696969, "dimgrey" to 0x696969, "dodgerblue" to 0x1E90FF,
        "firebrick" to 0xB22222, "floralwhite" to 0xFFFAF0, "forestgreen" to 0x228B22,
        "gainsboro" to 0xDCDCDC, "ghostwhite" to 0xF8F8FF, "gold" to 0xFFD700,
        "goldenrod" to 0xDAA520, "greenyellow" to 0xADFF2F, "honeydew" to 0xF0FFF0,
        "hotpink" to 0xFF69B4, "indianred" to 0xCD5C5C, "indigo" to 0x4B0082, "ivory" to 0xFFFFF0,
        "khaki" to 0xF0E68C, "lavender" to 0xE6E6FA, "lavenderblush" to 0xFFF0F5,
        "lawngreen" to 0x7CFC00, "lemonchiffon" to 0xFFFACD, "lightblue" to 0xADD8E6,
        "lightcoral" to 0xF08080, "lightcyan" to 0xE0FFFF, "lightgoldenrodyellow" to 0xFAFAD2,
        "lightgray" to 0xD3D3D3, "lightgrey" to 0xD3D3D3, "lightgreen" to 0x90EE90,
        "lightpink" to 0xFFB6C1, "lightsalmon" to 0xFFA07A, "lightseagreen" to 0x20B2AA,
        "lightskyblue" to 0x87CEFA, "lightslategray" to 0x778899, "lightslategrey" to 0x778899,
        "lightsteelblue" to 0xB0C4DE, "lightyellow" to 0xFFFFE0, "limegreen" to 0x32CD32,
        "linen" to 0xFAF0E6, "mediumaquamarine" to 0x66CDAA, "mediumblue" to 0x0000CD,
        "mediumorchid" to 0xBA55D3, "mediumpurple" to 0x9370DB, "mediumseagreen" to 0x3CB371,
        "mediumslateblue" to 0x7B68EE, "mediumspringgreen" to 0x00FA9A,
        "mediumturquoise" to 0x48D1CC, "mediumvioletred" to 0xC71585, "midnightblue" to 0x191970,
        "mintcream" to 0xF5FFFA, "mistyrose" to 0xFFE4E1, "moccasin" to 0xFFE4B5,
        "navajowhite" to 0xFFDEAD, "oldlace" to 0xFDF5E6, "olivedrab" to 0x6B8E23,
        "orangered" to 0xFF4500, "orchid" to 0xDA70D6, "palegoldenrod" to 0xEEE8AA,
        "palegreen" to 0x98FB98, "paleturquoise" to 0xAFEEEE, "palevioletred" to 0xDB7093,
        "papayawhip" to 0xFFEFD5, "peachpuff" to 0xFFDAB9, "peru" to 0xCD853F, "pink" to 0xFFC0CB,
        "plum" to 0xDDA0DD, "powderblue" to 0xB0E0E6, "rebeccapurple" to 0x663399,
        "rosybrown" to 0xBC8F8F, "royalblue" to 0x4169E1, "saddlebrown" to 0x8B4513,
        "salmon" to 0xFA8072, "sandybrown" to 0xF4A460, "seagreen" to 0x2E8B57,
        "seashell" to 0xFFF5EE, "sienna" to 0xA0522D, "skyblue" to 0x87CEEB, "slateblue" to 0x6A5ACD,
        "slategray" to 0x708090, "slategrey" to 0x708090, "snow" to 0xFFFAFA,
        "springgreen" to 0x00FF7F, "steelblue" to 0x4682B4, "tan" to 0xD2B48C, "thistle" to 0xD8BFD8,
        "tomato" to 0xFF6347, "turquoise" to 0x40E0D0, "violet" to 0xEE82EE, "wheat" to 0xF5DEB3,
        "whitesmoke" to 0xF5F5F5, "yellowgreen" to 0x9ACD32,
    )
}
