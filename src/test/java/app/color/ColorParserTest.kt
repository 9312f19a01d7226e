/*
 * Checks that ColorParser.parseColor turns CSS-style color text into an ARGB Int with alpha in the
 * top byte, and returns null for text it rejects. The cases cover hex in 3, 4, 6 and 8 digits,
 * rgb/rgba with commas, spaces, percentages and a slash alpha, hsl/hsla with an optional deg unit,
 * named colors and keywords. Expected values are written as Long hex and narrowed with toInt(),
 * because 0xFF… literals do not fit a signed Int.
 */
package app.color

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ColorParserTest {

    @Test
    fun hexForms() {
        assertEquals(0xFFFF0000.toInt(), ColorParser.parseColor("#f00"))
        // Each short-form digit is doubled, so the alpha digit 8 becomes 0x88 and moves from the
        // end of the text to the top byte.
        assertEquals(0x88FF0000.toInt(), ColorParser.parseColor("#f008"))
        assertEquals(0xFF123456.toInt(), ColorParser.parseColor("#123456"))
        assertEquals(0x80123456.toInt(), ColorParser.parseColor("#12345680"))
        assertNull(ColorParser.parseColor("#12345"))
        assertNull(ColorParser.parseColor("#ggg"))
    }

    @Test
    fun rgbFunctions() {
        assertEquals(0xFF0A141E.toInt(), ColorParser.parseColor("rgb(10, 20, 30)"))
        assertEquals(0xFF0A141E.toInt(), ColorParser.parseColor("rgb(10 20 30)"))
        // Alpha 0.5 gives 0.5 × 255 = 127.5, which the expected value rounds to 128, or 0x80.
        assertEquals(0x800A141E.toInt(), ColorParser.parseColor("rgba(10,20,30,0.5)"))
        assertEquals(0x800A141E.toInt(), ColorParser.parseColor("rgb(10 20 30 / 50%)"))
        assertEquals(0xFFFF0000.toInt(), ColorParser.parseColor("rgb(100%, 0%, 0%)"))
        // out-of-range channels are clamped
        assertEquals(0xFFFF0000.toInt(), ColorParser.parseColor("rgb(300, -5, 0)"))
        assertNull(ColorParser.parseColor("rgb(1, 2)"))
        assertNull(ColorParser.parseColor("rgb(1, 2, 3"))
    }

    @Test
    fun hslFunctions() {
        assertEquals(0xFFFF0000.toInt(), ColorParser.parseColor("hsl(0, 100%, 50%)"))
        assertEquals(0xFF00FF00.toInt(), ColorParser.parseColor("hsl(120deg 100% 50%)"))
        assertEquals(0xFF0000FF.toInt(), ColorParser.parseColor("hsla(240, 100%, 50%, 1)"))
        // With 0% saturation this is gray, and 50.2% of 255 is about 128, so each channel is 0x80.
        assertEquals(0xFF808080.toInt(), ColorParser.parseColor("hsl(0, 0%, 50.2%)"))
    }

    @Test
    fun namedAndKeywords() {
        assertEquals(0xFFFF0000.toInt(), ColorParser.parseColor("Red"))
        assertEquals(0xFF663399.toInt(), ColorParser.parseColor(" rebeccapurple "))
        assertEquals(0xFF000000.toInt(), ColorParser.parseColor("black !important"))
        // Transparent is 0, not null, so callers must tell a rejected value apart from a fully
        // clear one.
        assertEquals(0, ColorParser.parseColor("transparent"))
        assertNull(ColorParser.parseColor("currentColor"))
        assertNull(ColorParser.parseColor("inherit"))
        assertNull(ColorParser.parseColor(""))
        assertNull(ColorParser.parseColor(null))
    }
}
