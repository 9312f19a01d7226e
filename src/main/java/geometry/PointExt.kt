package geometry

import android.graphics.PointF
import android.view.MotionEvent

/** The event's position as a point. */
fun MotionEvent.toPointF(): PointF = PointF(x, y)

/** This point minus [origin]: how far it moved from there. */
fun PointF.delta(origin: PointF): PointF = PointF(x - origin.x, y - origin.y)
