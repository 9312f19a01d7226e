package navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * What it takes to open a screen later: the activity class and the extras it is started with.
 */
data class ActivityLaunchOptions(
    val activityClass: Class<out Activity>,
    val extras: Bundle = Bundle(),
) {
    fun toIntent(context: Context): Intent = Intent(context, activityClass).putExtras(extras)
}
