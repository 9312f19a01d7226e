/*
 * Represents exemption from battery optimizations, which is not a runtime permission. The list is
 * empty, grant state comes from PowerManager, and the request opens a system settings screen
 * through the fragment's settings launcher. After returning, an ungranted state ends in onDenied,
 * because the empty list gives no rationale branch.
 */
package com.solviria.app.core.permission.permissionimpls

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import com.solviria.app.core.permission.PermissionFragment
import com.solviria.app.core.permission.ReaderPermission
import com.solviria.app.resource.R

class BatteryOptimizationPermission : ReaderPermission() {
    companion object {
        private const val serialVersionUID: Long = 253476537814247163
    }

    override fun getPermissions(): Array<String> = emptyArray()

    override fun getRationaleTitle(context: Context): String = context.getString(R.string.str_permission_explanation_title_battery)

    override fun getRationaleContent(context: Context): String = context.getString(R.string.str_permission_battery_optimization_content)

    override fun isGranted(context: Context): Boolean {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }

    /**
     * Returns without launching, and without any callback, when the fragment has no activity. The
     * package URI targets the prompt for this app; if building or launching it throws, the general
     * optimization settings list is opened instead.
     */
    @SuppressLint("BatteryLife")
    override fun request(fragment: PermissionFragment) {
        val ctx = fragment.activity ?: return
        try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${ctx.packageName}")
            }
            fragment.launchIntent(intent)
        } catch (e: Exception) {
            val fallbackIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            fragment.launchIntent(fallbackIntent)
        }
    }
}
