package com.solviria.app.core.uicommon.dialog.vipdialog.source

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner

/**
 * Shows and dismisses VipDialogs by id: the id is the fragment tag in the owner's fragment manager
 * (an activity's supportFragmentManager, a fragment's childFragmentManager), so one dialog per id
 * and owner is shown at a time.
 */
object VipDialogHelper {

    private fun fragmentManagerOf(owner: LifecycleOwner): FragmentManager? = when (owner) {
        is FragmentActivity -> owner.supportFragmentManager
        is Fragment -> if (owner.isAdded) owner.childFragmentManager else null
        else -> null
    }

    /**
     * Replaces a dialog shown under the same id. The dialog is committed at once when the state
     * allows it; after the state was saved it is not shown.
     */
    fun showVipDialog(owner: LifecycleOwner, dialogId: String, config: VipDialog.() -> Unit): VipDialog {
        val dialog = VipDialog().apply(config)
        val fm = fragmentManagerOf(owner) ?: return dialog
        if (fm.isStateSaved) return dialog
        (fm.findFragmentByTag(dialogId) as? DialogFragment)?.dismissAllowingStateLoss()
        dialog.showNow(fm, dialogId)
        return dialog
    }

    fun dismissVipDialog(owner: LifecycleOwner, dialogId: String) {
        val fm = fragmentManagerOf(owner) ?: return
        (fm.findFragmentByTag(dialogId) as? DialogFragment)?.dismissAllowingStateLoss()
    }
}
