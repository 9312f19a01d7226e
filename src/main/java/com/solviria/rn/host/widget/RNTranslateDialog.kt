/*
 * Hosts a React Native surface inside a Material bottom sheet whose scene is set only by create,
 * before the fragment is shown. onCreateView builds a FrameLayout and, when a scene and the
 * application's React host both exist, creates and starts a surface named by the scene with its
 * params as props; onDestroyView stops it again. onCreateDialog waits for the dialog to show, then
 * ties the sheet behaviour and the outside-touch view to the host's callbacks and fires onShown.
 * The callbacks are plain fields read at each event, so a setter takes effect even after showing,
 * and null clears it.
 */
package com.solviria.rn.host.widget

import android.annotation.SuppressLint
import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.react.ReactApplication
import com.facebook.react.interfaces.fabric.ReactSurface
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solviria.rn.host.page.RNSceneParams

/**
 * Bottom sheet whose content is a React Native surface (the scene's app id, e.g. the translation
 * modal). The host hears where the sheet's top is ([setOnPositionChanged]), its state changes,
 * when it is shown and dismissed, and may consume touches outside the sheet
 * ([setOnTouchInterceptor]). Without a React host the sheet stays empty and can be dismissed.
 */
class RNTranslateDialog : BottomSheetDialogFragment() {

    /**
     * Set only by create before the fragment is added; onCreateView uses its scene name as the
     * surface's component and its params as props.
     */
    private var scene: RNSceneParams? = null
    /**
     * The running surface, kept so onDestroyView can stop it; null while no surface was created.
     */
    private var surface: ReactSurface? = null
    /**
     * Gets the sheet's top edge in pixels within its parent, once when shown and on every slide.
     */
    private var onPositionChanged: ((Int) -> Unit)? = null
    /**
     * Returning true consumes a touch on the area outside the sheet; false or no interceptor
     * leaves the dialog's own handling in place.
     */
    private var onTouchInterceptor: ((MotionEvent) -> Boolean)? = null
    private var onShown: (() -> Unit)? = null
    private var onDismissed: (() -> Unit)? = null
    /**
     * Receives BottomSheetBehavior state constants such as STATE_EXPANDED or STATE_HIDDEN.
     */
    private var onStateChanged: ((Int) -> Unit)? = null

    fun setOnPositionChanged(listener: ((Int) -> Unit)?) { onPositionChanged = listener }
    fun setOnTouchInterceptor(listener: ((MotionEvent) -> Boolean)?) { onTouchInterceptor = listener }
    fun setOnShown(listener: (() -> Unit)?) { onShown = listener }
    fun setOnDismissed(listener: (() -> Unit)?) { onDismissed = listener }
    fun setOnStateChanged(listener: ((Int) -> Unit)?) { onStateChanged = listener }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The scene and callbacks live only in memory; a recreated sheet has nothing to show.
        if (scene == null) dismissAllowingStateLoss()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Runs once the dialog is shown; if the sheet view is not found, only the position and
        // state hooks are skipped, while the touch hook and onShown still run.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            if (sheet != null) {
                val behavior = BottomSheetBehavior.from(sheet)
                behavior.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                    override fun onStateChanged(bottomSheet: View, newState: Int) {
                        onStateChanged?.invoke(newState)
                    }

                    override fun onSlide(bottomSheet: View, slideOffset: Float) {
                        onPositionChanged?.invoke(bottomSheet.top)
                    }
                })
                // Reports the starting position at once, since onSlide fires only when the sheet
                // moves.
                onPositionChanged?.invoke(sheet.top)
            }
            dialog.findViewById<View>(com.google.android.material.R.id.touch_outside)
                ?.setOnTouchListener { _, event -> onTouchInterceptor?.invoke(event) ?: false }
            onShown?.invoke()
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context)
        // Each early return leaves an empty FrameLayout as the content: no scene, an application
        // that is not a ReactApplication, no React host, or no surface.
        val params = scene ?: return root
        val host = (requireActivity().application as? ReactApplication)?.reactHost ?: return root
        val props = params.paramsBundle()
        val created = host.createSurface(inflater.context, params.scene, props) ?: return root
        // Full width and height taken from the content, so the sheet grows to the RN view's
        // measured height.
        created.view?.let { root.addView(it, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        // Started after its view is attached to root, and stored only once started.
        created.start()
        surface = created
        return root
    }

    override fun onDestroyView() {
        // Stopping and clearing here ties the surface's life to the view's; a recreated view gets
        // a new surface from onCreateView.
        surface?.stop()
        surface = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: android.content.DialogInterface) {
        super.onDismiss(dialog)
        // Called after super, so the host hears of the dismissal once the fragment has handled it.
        onDismissed?.invoke()
    }

    companion object {
        /**
         * The scene goes into a field, not the fragment arguments.
         */
        fun create(scene: RNSceneParams): RNTranslateDialog = RNTranslateDialog().apply { this.scene = scene }
    }
}
