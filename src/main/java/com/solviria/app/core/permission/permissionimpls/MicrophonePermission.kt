/*
 * Asks for RECORD_AUDIO with microphone texts. needSettingsConfirm is true, so when the rationale
 * can no longer be shown, handleResult first shows a confirm dialog. That dialog uses the settings
 * title and content below, with the inherited default button texts.
 */
package com.solviria.app.core.permission.permissionimpls

import android.Manifest
import android.content.Context
import com.solviria.app.core.permission.ReaderPermission
import com.solviria.app.resource.R

class MicrophonePermission : ReaderPermission() {
    companion object {
        private const val serialVersionUID: Long = 1112467853146175879
    }

    override fun getPermissions(): Array<String> = arrayOf(Manifest.permission.RECORD_AUDIO)

    override fun getRationaleTitle(context: Context): String = context.getString(R.string.str_microphone_permission_title)

    override fun getRationaleContent(context: Context): String = context.getString(R.string.str_microphone_permission_content)

    override fun getSettingsConfirmTitle(context: Context): String = context.getString(R.string.str_microphone_permission_setting_title)

    override fun getSettingsConfirmContent(context: Context): String = context.getString(R.string.str_microphone_permission_setting_content)

    override fun needSettingsConfirm(): Boolean = true
}
