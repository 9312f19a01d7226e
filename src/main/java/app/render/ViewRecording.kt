/*
 * Records a view into the recorder at the view's size, and returns false when canRecord refuses.
 */
package app.render

import android.view.View

fun Recorder.recordView(view: View): Boolean{
    if (!canRecord()) {
        return false
    }

    var canvas = beginRecording2(view.width, view.height)
    try {
        var restoreCount = canvas.save()
        try {
            view.draw(canvas)
        } finally {
            canvas.restoreToCount(restoreCount)
        }
    } finally {
        // Runs even when view.draw throws, so the recording always ends.
        endRecording()
    }


    return true
}
