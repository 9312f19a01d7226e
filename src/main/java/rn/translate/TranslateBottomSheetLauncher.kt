/*
 * Opens the translation bottom sheet as an RN-backed dialog for the "translation.modal" scene. It
 * forwards the caller's scene params and attaches each caller callback to the dialog before
 * showing it.
 */
package rn.translate

import android.view.MotionEvent
import androidx.fragment.app.FragmentManager
import com.solviria.rn.host.page.RNSceneParams
import com.solviria.rn.host.widget.RNTranslateDialog
import translatemodel.TranslateSheetArgs

object TranslateBottomSheetLauncher {
    /**
     * 创建并显示 RN 驱动的译文 BottomSheet。
     * 封装了 RNTranslateDialog 的配置和 show 调用。
     */
    fun showTranslateSheet(
        fragmentManager: FragmentManager,
        args: TranslateSheetArgs,
        requestLayout: ((Int) -> Unit)?,
        dispatchTouchEvent: ((MotionEvent) -> Boolean)?,
        hideSheet: (() -> Unit)?,
        onDismiss: (() -> Unit)?,
        onSwipe: ((Int) -> Unit)?,
    ) {
        val dialog = RNTranslateDialog.create(
            scene = RNSceneParams(
                scene = "translation.modal",
                params = args.sceneParams,
                false,
                transparent = false,
                fullScreen = false,
            ),
        )
        // Each callback is passed on as given, null included, and all of them are attached before
        // show is called.
        dialog.setOnPositionChanged(requestLayout)
        dialog.setOnTouchInterceptor(dispatchTouchEvent)
        dialog.setOnShown(hideSheet)
        dialog.setOnDismissed(onDismiss)
        dialog.setOnStateChanged(onSwipe)
        // Each call creates and shows a new dialog, and the tag lets the fragment manager find it
        // later through findFragmentByTag.
        dialog.show(fragmentManager, "translate_bottom_sheet_dialog")
    }
}
