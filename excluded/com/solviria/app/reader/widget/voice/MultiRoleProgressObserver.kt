/*
 * Drives the popup's multi-role progress bar and toast from a flow of nullable snapshots: null
 * hides both, while a snapshot sets bar visibility, mode and value and may show a toast.
 */
package com.solviria.app.reader.widget.voice

import kotlinx.coroutines.flow.FlowCollector

/**
 * Suspends while the flow is collected; a null ttsViewModel returns at once without observing
 * anything.
 */
internal suspend fun VoiceSelectPopupWindow.observeMultiRoleProgress() {
    ttsViewModel?.getMultiRoleProgress()?.collect(
        object : FlowCollector<MultiRoleRefreshProgress?> {
            override suspend fun emit(value: MultiRoleRefreshProgress?) {
                // Emissions that arrive once the activity is finishing or destroyed are dropped,
                // so a dying window's views are left alone.
                if (activity.isFinishing || activity.isDestroyed) return
                val progress = value ?: run {
                    hideProgress()
                    dismissMultiRoleProgressToast()
                    return
                }

                val binding = binding ?: return
                binding.multiRoleProgress.isVisible = progress.showIndicator
                binding.multiRoleProgress.isIndeterminate = progress.indeterminate
                // Max and value are set only in determinate mode; for example, max 10 and current
                // 4 move the bar to 40%.
                if (!progress.indeterminate) {
                    binding.multiRoleProgress.max = progress.max
                    binding.multiRoleProgress.setProgressCompat(progress.current, true)
                }
                if (progress.toastMessage != null) {
                    showMultiRoleProgressToast(progress.toastMessage)
                }
            }
        }
    )
}
