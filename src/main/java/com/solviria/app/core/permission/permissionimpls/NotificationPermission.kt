/*
 * Handles the notification grant across API levels. From API 33 it is the POST_NOTIFICATIONS
 * runtime permission and goes through the base request. Below that, grant state is read from
 * NotificationManagerCompat and the request opens a settings screen. needSettingsConfirm keeps its
 * default of false.
 */
package com.solviria.app.core.permission.permissionimpls

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.solviria.app.core.permission.PermissionFragment
import com.solviria.app.core.permission.ReaderPermission
import com.solviria.app.resource.R

class NotificationPermission : ReaderPermission() {
    companion object {
        private const val serialVersionUID: Long = -4073286485007756882
    }

    /**
     * Below API 33 the list is empty, so handleResult's rationale check is false and an ungranted
     * state ends in onDenied.
     */
    override fun getPermissions(): Array<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            emptyArray()
        }
    }

    override fun getRationaleTitle(context: Context): String = context.getString(R.string.str_permission_explanation_title_notification)

    override fun getRationaleContent(context: Context): String = context.getString(R.string.str_permission_notification_content)

    /**
     * Overridden because the base check would return true for the empty list below API 33, even
     * with notifications turned off.
     */
    override fun isGranted(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
        } else {
            NotificationManagerCompat.from(context).areNotificationsEnabled()
        }
    }

    /**
     * Returns without launching when the fragment has no activity. If building or launching the
     * first intent throws, the app details screen is opened as a fallback.
     */
    override fun request(fragment: PermissionFragment) {
        val ctx = fragment.activity ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            super.request(fragment)
        } else {
            try {
                // Below API 26 the app details screen for this package is opened.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                        putExtra(Settings.EXTRA_APP_PACKAGE, ctx.packageName)
                    }
                } else {
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:${ctx.packageName}")
                    }
                }
                fragment.launchIntent(intent)
            } catch (e: Exception) {
                val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${ctx.packageName}")
                }
                fragment.launchIntent(fallbackIntent)
            }
        }
    }
}
