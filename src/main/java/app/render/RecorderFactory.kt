/*
 * Chooses the Recorder implementation: BitmapRecorder when FeatureFlags.primaryToggle is off,
 * otherwise RenderNodeRecorder on API 29 and up, PictureRecorder on API 21 and up, else
 * BitmapRecorder. Passing locked as true wraps the result in LockedRecorder.
 */
package app.render

import android.os.Build
import flags.FeatureFlags

object RecorderFactory {
    private val supportsPicture = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    private val supportsRenderNode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    private val supportsLocking = true

    fun create(locked: Boolean = false): Recorder {
        var recorder: Recorder = if (!FeatureFlags.primaryToggle) {
            BitmapRecorder()
        } else {
            when {
                supportsRenderNode -> RenderNodeRecorder()
                supportsPicture -> PictureRecorder()
                else -> BitmapRecorder()
            }
        }
        if (locked ) {
            recorder = LockedRecorder(recorder)
        }
        return recorder
    }
}
