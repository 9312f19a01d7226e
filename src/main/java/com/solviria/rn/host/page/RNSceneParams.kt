package com.solviria.rn.host.page

import android.os.Bundle

/**
 * One RN scene to show: the scene name, its params (a Map or a Bundle, handed to JS as props) and
 * how the hosting window looks. RNContainerActivity shows it as a page, RNTranslateDialog as a
 * bottom sheet (there the scene is the registered component).
 */
data class RNSceneParams(
    val scene: String,
    val params: Any? = null,
    /** false opens the page without the slide animations. */
    val animated: Boolean = true,
    /** A see-through window background, for scenes drawn over the previous page. */
    val transparent: Boolean = false,
    /** Content under the status and navigation bars, both hidden. */
    val fullScreen: Boolean = false,
    val hideNavigationBar: Boolean = false,
    /** Dark status-bar icons, for a light page. */
    val lightStatusBar: Boolean = true,
    /** Kept for the flavor builds that host the scene in their own fragment; the container ignores it. */
    val useFlavorRnFragment: Boolean = false,
    /** Whether the scene closing (back at its root) finishes the page. */
    val finishOnClose: Boolean = true,
) {
    /** The params as a Bundle: a Bundle is used as it is, a Map is converted, anything else gives an empty one. */
    fun paramsBundle(): Bundle = when (params) {
        is Bundle -> params
        is Map<*, *> -> params.toBundle()
        else -> Bundle()
    }

    companion object {
        /**
         * From a bridge navigate request: [target] is the scene, [params] its props, [options] a
         * map whose keys name the flags above (missing keys keep the defaults).
         */
        fun create(target: String, params: Any?, options: Any?): RNSceneParams {
            val flags = options as? Map<*, *> ?: emptyMap<Any, Any>()
            fun flag(name: String, default: Boolean) = flags[name] as? Boolean ?: default
            return RNSceneParams(
                scene = target,
                params = params,
                animated = flag("animated", true),
                transparent = flag("transparent", false),
                fullScreen = flag("fullScreen", false),
                hideNavigationBar = flag("hideNavigationBar", false),
                lightStatusBar = flag("lightStatusBar", true),
                useFlavorRnFragment = flag("useFlavorRnFragment", false),
                finishOnClose = flag("finishOnClose", true),
            )
        }

        private fun Map<*, *>.toBundle(): Bundle = Bundle().also { bundle ->
            for ((key, value) in this) {
                val name = key?.toString() ?: continue
                when (value) {
                    null -> bundle.putString(name, null)
                    is String -> bundle.putString(name, value)
                    is Boolean -> bundle.putBoolean(name, value)
                    is Int -> bundle.putInt(name, value)
                    is Long -> bundle.putLong(name, value)
                    is Float -> bundle.putDouble(name, value.toDouble())
                    is Double -> bundle.putDouble(name, value)
                    is Bundle -> bundle.putBundle(name, value)
                    is Map<*, *> -> bundle.putBundle(name, value.toBundle())
                    is List<*> -> bundle.putStringArrayList(name, ArrayList(value.map { it?.toString() }))
                    else -> bundle.putString(name, value.toString())
                }
            }
        }
    }
}
