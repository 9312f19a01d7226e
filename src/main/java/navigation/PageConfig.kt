package navigation

import android.app.Activity
import androidx.annotation.AnimRes

/** How a page is opened: its activity and the enter/exit animations of the transition. */
data class PageConfig(
    val pageClass: Class<out Activity>,
    @AnimRes val enterAnim: Int,
    @AnimRes val exitAnim: Int,
)
