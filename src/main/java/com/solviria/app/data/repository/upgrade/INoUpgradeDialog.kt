package com.solviria.app.data.repository.upgrade

/**
 * Marks a screen that may hold back the upgrade dialog (written from its callers: the launcher
 * and the guide implement it; AppUpgradeDialogTask asks [shouldShowUpgradeDialog] before showing
 * the dialog over it).
 */
interface INoUpgradeDialog {
    fun shouldShowUpgradeDialog(): Boolean = false
}
