package magnifier

import android.os.Build
import android.view.View
import android.widget.Magnifier

/** Shows an enlarged view of the text under the finger while a selection handle is dragged. */
interface SelectionMagnifier {
    /** Shows (or moves) the magnifier over ([x], [y]) in the host view's coordinates. */
    fun show(x: Float, y: Float)

    fun dismiss()
}

/** The platform [Magnifier] over [hostView] (Android 9+); on older systems nothing is shown. */
class DefaultSelectionMagnifier(private val hostView: View) : SelectionMagnifier {

    private val magnifier: Magnifier? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Magnifier(hostView) else null

    override fun show(x: Float, y: Float) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) magnifier?.show(x, y)
    }

    override fun dismiss() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) magnifier?.dismiss()
    }
}
