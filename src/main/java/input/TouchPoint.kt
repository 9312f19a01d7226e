package input

import android.graphics.PointF

/** Where a tap landed on the reading surface, in view pixels. */
data class TouchPoint(val point: PointF)
