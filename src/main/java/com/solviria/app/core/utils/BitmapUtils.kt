package com.solviria.app.core.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.min

object BitmapUtils {

    /**
     * 根据给定的宽和高进行拉伸
     */
    fun scaleBitmap(bm: Bitmap, rqsW: Int = 540, rqsH: Int = 960): Bitmap {
        // 获得图片的宽高
        val width = bm.width
        val height = bm.height
        // 计算缩放比例
        val widthScale = if (rqsW > width) 1f else rqsW / width.toFloat()
        val heightScale = if (rqsH > height) 1f else rqsH / height.toFloat()
        // The smaller factor is used for both axes so the aspect ratio is kept and both sides fit
        // within the request.
        val scale = min(widthScale, heightScale)
        // 取得想要缩放的 matrix 参数
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        // 得到新的图片
        return Bitmap.createBitmap(
            bm,
            0,
            0,
            bm.width,
            bm.height,
            matrix,
            true
        )
    }

    /**
     * transform drawable to bitmap
     */
    fun drawableToBitmap(drawable: Drawable): Bitmap {
        val bitmap: Bitmap
        if (drawable is BitmapDrawable) {
            if (drawable.bitmap != null) {
                // An existing bitmap is returned directly without drawing.
                return drawable.bitmap
            }
        }

        // 新建一个图片, 如果图片的宽和高大于 0, 就按照指定的 config 创建, 否则创建一个 1*1 的bitmap 图片
        bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
            // Drawables with no intrinsic size report a non-positive width or height, which
            // createBitmap rejects, so a 1x1 bitmap is used instead.
            Bitmap.createBitmap(
                1,
                1,
                Bitmap.Config.ARGB_8888
            )
        } else {
            Bitmap.createBitmap(
                drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888
            )
        }

        // 构建一个画笔, 准备画画
        val canvas = Canvas(bitmap)
        // Bounds must match the canvas, or the drawable draws at its old bounds and may leave the
        // bitmap empty or cropped.
        drawable.setBounds(0, 0, canvas.width, canvas.height)

        // 开始画画
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * 保存图片
     *
     * @param compressFormat 默认为 PNG 防止失真
     * @param quality 图像的质量
     * @return 保存成功返回 true，发生 IO 异常返回 false
     */
    fun saveBitmap(
        bitmap: Bitmap, file: File,
        compressFormat: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG, quality: Int = 100
    ): Boolean {

        try {
            // use closes the stream even when compress throws.
            FileOutputStream(file).use { out ->
                if (!bitmap.compress(compressFormat, quality, out)) return false
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return false
        }
        return true
    }

    /**
     * A coarse blur: the bitmap is shrunk to 1/8 of its size with filtering and scaled back up,
     * which smears its detail (the recommended book's cover background blurs the result again).
     */
    fun blur(bitmap: Bitmap): Bitmap {
        val small = Bitmap.createScaledBitmap(bitmap, (bitmap.width / 8).coerceAtLeast(1), (bitmap.height / 8).coerceAtLeast(1), true)
        return Bitmap.createScaledBitmap(small, bitmap.width, bitmap.height, true)
    }
}
