/*
 * Base for each requestable permission. Subclasses list runtime permissions and texts, and
 * override isGranted and request when the grant is not a runtime permission. Being Serializable,
 * each subclass declares its own serialVersionUID.
 */
package com.solviria.app.core.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.solviria.app.resource.R
import java.io.Serializable

abstract class ReaderPermission : Serializable {

    companion object {
        private const val serialVersionUID: Long = -1617833266376634149
    }

    abstract fun getPermissions(): Array<String>

    abstract fun getRationaleTitle(context: Context): String
    abstract fun getRationaleContent(context: Context): String

    /**
     * Blank by default; the confirm dialog shows these only when needSettingsConfirm is true.
     */
    open fun getSettingsConfirmTitle(context: Context): String = ""
    open fun getSettingsConfirmContent(context: Context): String = ""
    open fun getSettingsConfirmPositiveText(context: Context): String = context.getString(R.string.str_settings)
    open fun getSettingsConfirmNegativeText(context: Context): String = context.getString(R.string.str_cancel)

    open fun needSettingsConfirm(): Boolean = false

    /**
     * An empty list counts as granted, for example SaveImagePermission on API 29 and later.
     */
    open fun isGranted(context: Context): Boolean {
        val permissions = getPermissions()
        if (permissions.isEmpty()) return true
        return permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    /**
     * Default path: the runtime permission dialog through the fragment's launcher.
     */
    open fun request(fragment: PermissionFragment) {
        fragment.launchPermissions(getPermissions())
    }
}
