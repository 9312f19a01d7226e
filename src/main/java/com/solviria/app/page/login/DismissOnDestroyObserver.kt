/*
 * Dismisses the given bottom sheet when the observed lifecycle owner is destroyed, so the sheet
 * cannot outlive its host.
 */
package com.solviria.app.page.login

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.google.android.material.bottomsheet.BottomSheetDialog

class DismissOnDestroyObserver(
    private val dialog: BottomSheetDialog,
) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) = dialog.dismiss()
}
