/*
 * Groups value transitions that all move one view's translationY. Progress updates and capture
 * requests are forwarded to each step in the order the steps were added.
 */
package app.animation

import android.view.View

class ViewLayer(private val view: View) {
    private val steps = mutableListOf<ValueTransition>()

    fun update(progress: Float) {
        steps.forEach {
            it.update(progress)
        }
    }

    fun capture() {
        steps.forEach {
            it.capture()
        }
    }

    fun addStep(start: () -> Float, end: () -> Float) = apply {
        // Every step writes the same translationY, so with several steps the last one added wins
        // on each update.
        steps.add(ValueTransition({ view.translationY = it }, start, end))
    }
}
