/*
 * Returns the background for the reader guide card. In night mode it uses the packaged drawable.
 * Otherwise it builds a rounded rectangle filled with a two-colour linear gradient whose end
 * points scale with the drawable's bounds.
 */
package com.solviria.app.reader.widget

import android.content.Context
import android.content.res.Configuration
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import androidx.core.content.ContextCompat
import com.solviria.app.reader.R

fun createGuideCardDrawable(context: Context): Drawable {
    // Masking leaves only the night bits, so both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED
    // take the gradient path.
    val nightMode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
    if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
        // requireNotNull throws IllegalArgumentException if the resource resolves to null.
        return requireNotNull(ContextCompat.getDrawable(context, R.drawable.bg_reader_guide_card))
    }

    val cornerRadius = context.resources.getDimension(com.solviria.app.core.R.dimen.dp_24)
    val startColor = ContextCompat.getColor(context, R.color.reader_guide_card_start)
    val endColor = ContextCompat.getColor(context, R.color.reader_guide_card_end)

    // The eight values are x and y radii for the four corners, all the same. The null inset and
    // inner radii give a filled shape.
    val shape = RoundRectShape(
        FloatArray(8) { cornerRadius },
        null,
        null
    )
    return ShapeDrawable(shape).apply {
        paint.isAntiAlias = true
        setShaderFactory(object : ShapeDrawable.ShaderFactory() {
            // resize runs when the drawable's bounds change, so the gradient points follow the
            // current width and height. CLAMP holds the end colours beyond those points.
            override fun resize(width: Int, height: Int): Shader {
                return LinearGradient(
                    width * 0.7864583f,
                    height * -0.024630593f,
                    width * 0.7208958f,
                    height * 0.48606622f,
                    startColor,
                    endColor,
                    Shader.TileMode.CLAMP
                )
            }
        })
    }
}
