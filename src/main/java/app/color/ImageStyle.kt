package app.color

import com.solviria.reader.nativ.css.FloatMode
import com.solviria.reader.nativ.css.TextAlign
import com.solviria.reader.nativ.css.VerticalAlign

/**
 * Стиль изображения: `width` / `height` / `max-width` (px + `%`),
 * `vertical-align`, `float`, border (ширина + цвет как raw int) и
 * `text-align`.
 *
 * `ImageStyle` — pure data transport: класс ничего не делает с fields.
 * Все поля optional (null по умолчанию).
 */
data class ImageStyle(
    val widthPx: Float? = null,
    val heightPx: Float? = null,
    val maxWidthPx: Float? = null,
    val widthPercent: Float? = null,
    val heightPercent: Float? = null,
    val maxWidthPercent: Float? = null,
    val verticalAlign: VerticalAlign? = null,
    val float: FloatMode? = null,
    val borderWidthPx: Float? = null,
    val borderColorInt: Int? = null,
    val textAlign: TextAlign? = null,
) {
    /**
     * true если все поля null (совпадает с [EMPTY]).
     */
    val isDefault: Boolean get() = this == EMPTY

    /**
     * isDefault uses data-class equality with EMPTY, so it is true only when all eleven fields are
     * null; a single set field, even 0f, makes it false.
     */
    companion object {
        /** Пустой `ImageStyle`; safe default в [ImageStyleLookup.getStyle]. */
        val EMPTY: ImageStyle = ImageStyle()
    }
}
