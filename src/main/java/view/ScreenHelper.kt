/*
 * Returns the display's real width in pixels from getRealSize, which does not subtract system
 * decoration areas.
 */
package view

import android.content.Context
import android.graphics.Point
import android.view.WindowManager

object ScreenHelper {

    @JvmStatic
    fun getScreenWidth(context: Context): Int {
        val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val point = Point()
        wm.defaultDisplay.getRealSize(point)
        return point.x
    }

}
