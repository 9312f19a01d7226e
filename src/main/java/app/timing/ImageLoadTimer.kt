package app.timing

import android.graphics.drawable.Animatable
import com.facebook.drawee.controller.BaseControllerListener

/**
 * Listener that records and reports image loading time
 */
class ImageLoadTimer(
    private val listener: ImageLoadTimeListener?,
) : BaseControllerListener<Any?>() {

    /**
     * -1 marks "not yet submitted"; if onFinalImageSet fires first, the reported time is measured
     * from -1 and is meaningless.
     */
    private var submitTimeMs = -1L
    private var finalImageTimeMs = -1L

    // Callback when image loading succeeds
    override fun onFinalImageSet(
        id: String,
        imageInfo: Any?,
        animatable: Animatable?,
    ) {
        // The listener gets the difference, e.g. submit at 1000 and final at 1350 reports 350.
        finalImageTimeMs = System.currentTimeMillis()
        listener?.onFinalImageTime(finalImageTimeMs - submitTimeMs)
    }

    // Callback when image loading starts
    override fun onSubmit(
        id: String,
        callerContext: Any?,
    ) {
        submitTimeMs = System.currentTimeMillis()
    }
}
