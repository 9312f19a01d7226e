/*
 * Routes permission requests for a FragmentActivity through a PermissionFragment and opens system
 * settings screens. requestPermission calls onGranted at once when the permission is already held.
 * Otherwise it checks that the activity is resumed and its FragmentManager can take a transaction,
 * finds or adds the fragment under one tag, and hands it the request with the rationale flag from
 * the package config. When the activity is not ready, the request is dropped with a warning and
 * neither callback runs. openAppSettings picks a settings intent by permission type and falls back
 * to the app details page if starting it throws.
 */
package app.permission

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import app.config2.BasePackageConfigProvider
import app.log.ReaderLogger
import com.solviria.app.core.permission.PermissionFragment
import com.solviria.app.core.permission.ReaderPermission
import com.solviria.app.core.permission.permissionimpls.BatteryOptimizationPermission
import com.solviria.app.core.permission.permissionimpls.NotificationPermission

object PermissionManager {

    /**
     * Ready means not finishing or destroyed, at least RESUMED, and a FragmentManager that is
     * neither destroyed nor past saving its state; committing after state is saved throws.
     */
    private fun isActivityReady(activity: FragmentActivity): Boolean {
        val fragmentManager = activity.supportFragmentManager
        return !activity.isFinishing &&
            !activity.isDestroyed &&
            activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) &&
            !fragmentManager.isStateSaved &&
            !fragmentManager.isDestroyed
    }

    /**
     * 获取或创建权限请求Fragment
     */
    private fun getOrAddPermissionFragment(activity: FragmentActivity): PermissionFragment? {
        val fragmentManager = activity.supportFragmentManager
        // Reusing the fragment found by TAG keeps one request fragment per activity across calls.
        val existing = fragmentManager.findFragmentByTag(TAG)
        if (existing is PermissionFragment) return existing

        // Readiness is checked only when a new fragment must be added; an existing fragment is
        // returned without this check.
        if (!isActivityReady(activity)) {
            ReaderLogger.warn(
                "PermissionHelper",
                "Skip creating permission fragment: FragmentManager is not ready, stateSaved=${fragmentManager.isStateSaved}, destroyed=${fragmentManager.isDestroyed}"
            )
            return null
        }

        val fragment = PermissionFragment()
        // commitNow() attaches the fragment before it is returned and first used.
        fragmentManager.beginTransaction()
            .add(fragment, TAG)
            .commitNow()
        return fragment
    }

   /**
     * 打开应用特定的系统设置页面
     * 针对不同权限类型直接跳转到对应的系统设置界面
     */
    fun openAppSettings(context: Context, permission: ReaderPermission?) {
        try {
            // A null permission falls to the else branch and opens the app details page.
            val intent = when (permission) {
                is NotificationPermission -> {
                    // 通知权限：直接跳转到应用的通知开关设置页面
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).apply {
                            putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                        }
                    } else {
                        // Android 8.0 以下，跳转到应用详情页
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.fromParts("package", context.packageName, null)
                        }
                    }
                }
                is BatteryOptimizationPermission -> {
                    // 电池优化：跳转到系统的电池优化白名单页面，用户可以看到所有应用列表
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                }
                else -> {
                    // 其他权限：跳转到应用详情
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.fromParts("package", context.packageName, null)
                    }
                }
            }

            // startActivity throws when no activity handles the intent, and the catch below then
            // tries app details.
            context.startActivity(intent)
        } catch (e: Exception) {
            // 异常：跳转到应用详情页（更通用的备用方案）
            e.printStackTrace()
            // The fallback start is guarded too, so a failure in either attempt is only printed
            // and never leaves this method.
            try {
                val fallbackIntent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.fromParts("package", context.packageName, null)
                }
                context.startActivity(fallbackIntent)
            } catch (e2: Exception) {
                e2.printStackTrace()
            }
        }
    }

    /**
     * 请求单个权限
     *
     * @param activity Activity
     * @param permission 权限实例
     * @param onGranted 权限授予回调
     * @param onDenied 权限拒绝回调
     */
    fun requestPermission(
        activity: FragmentActivity,
        permission: ReaderPermission,
        onGranted: () -> Unit,
        onDenied: () -> Unit,
    ) {
        // 权限已授予，直接执行回调
        if (permission.isGranted(activity)) {
            // Returns before any FragmentManager access, so an already granted permission succeeds
            // even when the activity is not resumed.
            onGranted.invoke()
            return
        }

        if (!isActivityReady(activity)) {
            ReaderLogger.warn(
                "PermissionHelper",
                "Skip permission request: activity is not ready, activity=${activity::class.java.simpleName}"
            )
            return
        }

        // 创建Fragment并请求权限
        val fragment = getOrAddPermissionFragment(activity) ?: return
        fragment.requestPermission(
            permission = permission,
            rationaleEnabled = BasePackageConfigProvider.getConfig().showPermissionRationale,
            onGranted = onGranted,
            onDenied = onDenied
        )
    }

    /**
     * Tag under which the request fragment is added and later found.
     */
    private const val TAG = "PermissionRequestFragment"
}
