/*
 * Snapshot of model preparation passed to progress callbacks: the stage, the fraction completed,
 * the elapsed time and optional byte counts.
 */
package offlinetts.models

import com.ralravex.offlinetts.ModelPreparationStage

internal data class ModelPreparationProgress(
    val stage: ModelPreparationStage,
    val fractionCompleted: Double,
    val elapsedTime: Double,
    val receivedBytes: Long = 0,
    val totalBytes: Long = 0,
)
