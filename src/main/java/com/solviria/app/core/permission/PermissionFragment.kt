/*
 * Runs one request for a ReaderPermission and reports the outcome through the stored onGranted or
 * onDenied callback. requestPermission saves the permission and callbacks and may show a rationale
 * banner. It then lets the permission start either the runtime-permission launcher or the
 * settings-intent launcher. Both launchers end in handleResult, which re-checks isGranted and, if
 * not granted, sends the user to app settings (optionally behind a confirm dialog) or reports
 * denial.
 */
package com.solviria.app.core.permission

import app.permission.PermissionManager
import android.content.Intent
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import com.solviria.app.core.uicommon.dialog.vipdialog.showCommonDialog
import app.banner.TopBannerHelper
import app.log.ReaderLogger
import app.image.source.ButtonState
import app.image.source.DialogUiState
import app.image.source.TextSpec
import app.image.source.TextStyle

class PermissionFragment : Fragment() {
    companion object{
        private const val TAG="PermissionFragment"
    }

    /**
     * Set by requestPermission and read when a result arrives; while it is null, handleResult
     * returns without calling either callback.
     */
    private var permission: ReaderPermission? = null
    private var onGranted: (() -> Unit)? = null
    private var onDenied: (() -> Unit)? = null
    /**
     * Banner returned by TopBannerHelper.show; hideExplanationView slides it out and clears the
     * field, so a later call does nothing.
     */
    private var explanationView: View? = null

    /**
     * Registered as property initializers, so registration happens while the fragment is created,
     * as the Activity Result API requires.
     */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        onPermissionResult(permissions)
    }

    private val settingsLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        onSettingsResult(result)
    }

    fun launchPermissions(permissions: Array<String>) {
        permissionLauncher.launch(permissions)
    }

    /**
     * If the intent cannot be launched, for example when no activity handles it, the request ends
     * as denied and the banner is removed.
     */
    fun launchIntent(intent: Intent) {
        try {
            settingsLauncher.launch(intent)
        } catch (e: Exception) {
            onDenied?.invoke()
            hideExplanationView()
        }
    }

    /**
     * The returned map is not used; handleResult queries the current grant state instead.
     */
    private fun onPermissionResult(permissions: Map<String, Boolean>) {
        handleResult()
    }

    private fun onSettingsResult(result: ActivityResult) {
        handleResult()
    }

    private fun handleResult() {
        val ctx = context
        ReaderLogger.debug(TAG, "handleResult context$ctx, currentPermission:$permission")
        // Without a context or a stored permission, the result is dropped: no callback runs and
        // the banner stays.
        if (ctx == null) return

        val currentPermission = permission ?: return
        hideExplanationView()

        when {
            currentPermission.isGranted(ctx) -> {
                onGranted?.invoke()
            }
            // Example: a permission with an empty list, such as BatteryOptimizationPermission,
            // makes any() false, so an ungranted result ends in onDenied. By contrast, a
            // RECORD_AUDIO denial with the rationale flag false takes this branch and shows the
            // confirm dialog.
            shouldShowRationale(currentPermission) -> {
                if (currentPermission.needSettingsConfirm()) {
                    showSettingsConfirmDialog(currentPermission)
                } else {
                    // Neither callback runs on this path.
                    PermissionManager.openAppSettings(ctx, currentPermission)
                }
            }
            else -> {
                onDenied?.invoke()
            }
        }
    }

    // True when some permission no longer shows the system rationale, i.e. it can only be granted in settings
    private fun shouldShowRationale(permission: ReaderPermission): Boolean {
        return permission.getPermissions().any {
            !shouldShowRequestPermissionRationale(it)
        }
    }

    /**
     * Needs an attached activity, otherwise nothing is shown and no callback runs. Confirm opens
     * app settings without a callback; cancel reports denial.
     */
    private fun showSettingsConfirmDialog(permission: ReaderPermission) {
        val ctx = activity ?: return
        val uiState = DialogUiState.ShowDialogUiState(
            dialogId = "SettingsConfirmDialog",
            title = TextStyle.primaryStyle
                .copy(text = TextSpec.FromString(permission.getSettingsConfirmTitle(ctx))),
            description = TextStyle.secondaryStyle
                .copy(text = TextSpec.FromString(permission.getSettingsConfirmContent(ctx))),
            positiveBtnUiState = ButtonState.primary
                .copy(text = TextSpec.FromString(permission.getSettingsConfirmPositiveText(ctx))){
                    ReaderLogger.debug(tag, "showSettingsConfirmDialog click confirm")
                    PermissionManager.openAppSettings(ctx, permission)
                },
            negativeBtnUiState = ButtonState.negative
                .copy(text = TextSpec.FromString(permission.getSettingsConfirmNegativeText(ctx))){
                    ReaderLogger.debug(tag, "showConfirmToLeavePageDialog click cancel")
                    onDenied?.invoke()
                }
        )
        showCommonDialog(ctx, uiState)
    }

    /**
     * Must be called once the fragment is attached, since requireActivity throws otherwise.
     * Callbacks are stored first because results arrive later through the launchers; a new call
     * replaces the previous ones.
     */
    fun requestPermission(
        permission: ReaderPermission,
        rationaleEnabled: Boolean,
        onGranted: () -> Unit,
        onDenied: () -> Unit
    ) {
        this.permission = permission
        this.onGranted = onGranted
        this.onDenied = onDenied

        val ctx = requireActivity()

        if (rationaleEnabled) {
            ReaderLogger.debug(TAG, "PermissionExplanationView.show")
            explanationView = TopBannerHelper.show(
                ctx,
                permission.getRationaleTitle(ctx),
                permission.getRationaleContent(ctx)
            )
        }

        try {
            permission.request(this)
        } catch (e: Exception) {
            hideExplanationView()
            onDenied.invoke()
        }
    }

    private fun hideExplanationView() {
        ReaderLogger.debug(TAG, "explanationView:${explanationView}")
        explanationView?.let { TopBannerHelper.slideOut(it) }
        explanationView = null
    }

    /**
     * Removes the banner if the fragment is destroyed while a request is pending.
     */
    override fun onDestroy() {
        super.onDestroy()
        ReaderLogger.debug(TAG, "onDestroy")
        hideExplanationView()
    }
}
