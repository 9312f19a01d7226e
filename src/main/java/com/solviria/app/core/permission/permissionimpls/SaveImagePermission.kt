/*
 * Asks for WRITE_EXTERNAL_STORAGE only up to API 28. From API 29 the list is empty, so the base
 * isGranted reports granted. needSettingsConfirm is true, so a denial without rationale shows the
 * album settings dialog.
 */
package com.solviria.app.core.permission.permissionimpls

import android.Manifest
import android.content.Context
import android.os.Build
import com.solviria.app.core.permission.ReaderPermission
import com.solviria.app.resource.R

class SaveImagePermission : ReaderPermission() {
    companion object {
        private const val serialVersionUID: Long = -7811786631197789475
    }

    override fun getPermissions(): Array<String> {
        // P is API 28, so API 28 itself is included.
        return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            emptyArray()
        }
    }

    override fun getRationaleTitle(context: Context): String = context.getString(R.string.str_album_permission_title)

    override fun getRationaleContent(context: Context): String = context.getString(R.string.str_album_permission_content)

    override fun getSettingsConfirmTitle(context: Context): String = context.getString(R.string.str_album_permission_setting_title)

    override fun getSettingsConfirmContent(context: Context): String = context.getString(R.string.str_album_permission_setting_content)

    override fun needSettingsConfirm(): Boolean = true
}
