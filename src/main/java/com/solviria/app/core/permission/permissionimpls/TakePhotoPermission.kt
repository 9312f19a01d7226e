/*
 * Asks for CAMERA, plus WRITE_EXTERNAL_STORAGE up to API 28, and confirms before sending the user
 * to settings.
 */
package com.solviria.app.core.permission.permissionimpls

import android.Manifest
import android.content.Context
import android.os.Build
import com.solviria.app.core.permission.ReaderPermission
import com.solviria.app.resource.R

class TakePhotoPermission : ReaderPermission() {
    companion object {
        private const val serialVersionUID: Long = 5383644560743731203
    }

    /**
     * Example: on API 28 both entries are requested and isGranted needs both; on API 30 only
     * CAMERA is requested. In handleResult, one entry without rationale is enough to take the
     * settings branch.
     */
    override fun getPermissions(): Array<String> = arrayListOf<String>().apply {
        add(Manifest.permission.CAMERA)
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
            add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }.toTypedArray()

    override fun getRationaleTitle(context: Context): String = context.getString(R.string.str_camera_permission_title)

    override fun getRationaleContent(context: Context): String = context.getString(R.string.str_camera_permission_content)

    override fun getSettingsConfirmTitle(context: Context): String = context.getString(R.string.str_camera_permission_setting_title)

    override fun getSettingsConfirmContent(context: Context): String = context.getString(R.string.str_camera_permission_setting_content)

    override fun needSettingsConfirm(): Boolean = true
}
