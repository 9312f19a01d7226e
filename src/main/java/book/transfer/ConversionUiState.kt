/*
 * Holds the current conversion stage and whether conversion UI shows; defaults to Idle and hidden.
 */
package book.transfer

data class ConversionUiState(
    val stage: ConversionStage = ConversionStage.Idle,
    val shouldShowConversionUi: Boolean = false
)
