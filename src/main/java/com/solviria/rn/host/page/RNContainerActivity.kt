package com.solviria.rn.host.page

import android.graphics.Color
import android.os.Bundle
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.image.source.NavigationUiState
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate

/**
 * The page that shows one RN scene: the registered component named in the intent runs with
 * launch options {scene, params}; the window follows the scene's flags.
 */
class RNContainerActivity : ReactActivity() {

    // The delegate is made in ReactActivity's constructor, before the intent exists, so it reads
    // the component name and props from the intent only when onCreate asks for them.
    override fun createReactActivityDelegate(): ReactActivityDelegate =
        object : DefaultReactActivityDelegate(this, DEFAULT_COMPONENT, fabricEnabled) {
            override fun getMainComponentName(): String =
                intent?.getStringExtra(EXTRA_COMPONENT) ?: DEFAULT_COMPONENT

            override fun getLaunchOptions(): Bundle = Bundle().apply {
                putString("scene", intent?.getStringExtra(EXTRA_SCENE))
                putBundle("params", intent?.getBundleExtra(EXTRA_PARAMS) ?: Bundle())
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        applyWindowFlags()
        super.onCreate(savedInstanceState)
    }

    private fun applyWindowFlags() {
        val extras = intent?.extras ?: Bundle()
        val controller = WindowInsetsControllerCompat(window, window.decorView)
        if (extras.getBoolean(EXTRA_TRANSPARENT, false)) {
            window.setBackgroundDrawableResource(android.R.color.transparent)
        }
        if (extras.getBoolean(EXTRA_FULL_SCREEN, false)) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            window.statusBarColor = Color.TRANSPARENT
            controller.hide(WindowInsetsCompat.Type.systemBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        } else if (extras.getBoolean(EXTRA_HIDE_NAVIGATION_BAR, false)) {
            controller.hide(WindowInsetsCompat.Type.navigationBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
        controller.isAppearanceLightStatusBars = extras.getBoolean(EXTRA_LIGHT_STATUS_BAR, true)
    }

    /** Back at the scene's root: finishes the page unless the scene asked to stay open. */
    override fun invokeDefaultOnBackPressed() {
        if (intent?.getBooleanExtra(EXTRA_FINISH_ON_CLOSE, true) != false) super.invokeDefaultOnBackPressed()
    }

    companion object {
        const val DEFAULT_COMPONENT = "RNHostScreen"
        private const val EXTRA_COMPONENT = "rn_component"
        private const val EXTRA_SCENE = "rn_scene"
        private const val EXTRA_PARAMS = "rn_params"
        private const val EXTRA_TRANSPARENT = "rn_transparent"
        private const val EXTRA_FULL_SCREEN = "rn_full_screen"
        private const val EXTRA_HIDE_NAVIGATION_BAR = "rn_hide_navigation_bar"
        private const val EXTRA_LIGHT_STATUS_BAR = "rn_light_status_bar"
        private const val EXTRA_FINISH_ON_CLOSE = "rn_finish_on_close"

        /** The navigation to open [params] in the default component; its bundle can take more extras. */
        fun buildScene(params: RNSceneParams): NavigationUiState = createIntent(DEFAULT_COMPONENT, params)

        /** The navigation to open [params] in [componentName]. */
        fun createIntent(componentName: String, params: RNSceneParams): NavigationUiState {
            val extras = Bundle().apply {
                putString(EXTRA_COMPONENT, componentName)
                putString(EXTRA_SCENE, params.scene)
                putBundle(EXTRA_PARAMS, params.paramsBundle())
                putBoolean(EXTRA_TRANSPARENT, params.transparent)
                putBoolean(EXTRA_FULL_SCREEN, params.fullScreen)
                putBoolean(EXTRA_HIDE_NAVIGATION_BAR, params.hideNavigationBar)
                putBoolean(EXTRA_LIGHT_STATUS_BAR, params.lightStatusBar)
                putBoolean(EXTRA_FINISH_ON_CLOSE, params.finishOnClose)
            }
            return if (params.animated) {
                NavigationUiState(RNContainerActivity::class.java, extras)
            } else {
                NavigationUiState(RNContainerActivity::class.java, extras, enterAnim = 0, exitAnim = 0)
            }
        }
    }
}
