/*
 * Converts between a setting's Double value and an integer slider progress through caller-supplied
 * mappers. When offsetProgress is true, progress is zero-based and shifted by progressMin before
 * reaching the mappers, and shifted back after. Progress 0 therefore stands for progressMin, and
 * the maximum progress becomes progressMax minus progressMin.
 */
package app.model

import app.log.ReaderLogger

class SettingValue(
    private val actualRange: ClosedRange<Double>,
    private val progressMin: Int,
    private val progressMax: Int,
    private val progressInterval: Int,
    private val defaultValue: Double,
    private val offsetProgress: Boolean = true,
    private val valueToProgressMapper: (value: Double) -> Int,
    private val progressToValueMapper: (progress: Int) -> Double,
    private val showValueMapper: ((Int) -> String)? = null,
    ) {
    fun getShowValue(progress: Int): String {
        ReaderLogger.debug(TAG,"getShowValue: progress = $progress")
        // Example: progressMin 5 and progress 3 display as 8 when offset.
        val showProgress = if (offsetProgress) progressMin + progress else progress
        ReaderLogger.debug(TAG,"getShowValue: progress = $progress valueProgress:$showProgress")
        return if (showValueMapper != null) {
            showValueMapper.invoke(showProgress) ?: showProgress.toString()
        } else showProgress.toString()
    }

    fun progressToValue(progress: Int): Double {
        val valueProgress = if (offsetProgress) progressMin + progress else progress
        return progressToValueMapper(valueProgress)
    }

    fun valueToProgress(value: Double): Int {
        val valueProgress =  valueToProgressMapper(value)
        // Example: if the mapper returns 12 and progressMin is 5, the progress is 7.
        return if (offsetProgress) valueProgress - progressMin else valueProgress
    }

    fun getMaxProgress(): Int {
        // Example: progressMax 20 and progressMin 5 give a maximum of 15 when offset.
        return if (offsetProgress) progressMax - progressMin else progressMax
    }

    companion object {
        private const val TAG = "SettingValue"
    }
}
