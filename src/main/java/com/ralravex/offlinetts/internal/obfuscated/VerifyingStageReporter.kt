/*
 * A no-argument hook the downloader can call; it reports the VERIFYING stage at 0.0 through
 * ModelPreparationTask.reportStage.
 */
package com.ralravex.offlinetts.internal.obfuscated

import com.ralravex.offlinetts.ModelPreparationStage
import offlinetts.models.ModelPreparationProgress

internal class VerifyingStageReporter(
    private val onProgress: ((ModelPreparationProgress) -> Unit)?,
    private val startTimeMs: Long
) : () -> Unit {
    override fun invoke() {
        ModelPreparationTask.reportStage(onProgress, startTimeMs, ModelPreparationStage.VERIFYING, 0.0)
    }
}
