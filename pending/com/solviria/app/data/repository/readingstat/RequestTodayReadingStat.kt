package com.solviria.app.data.repository.readingstat

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.TodayReadingStatDTO

/**
 * Thin wrapper so callers share one place that issues the today-stat network call.
 */
private suspend fun ReadingStatRepository.requestTodayReadingStat(): Result<TodayReadingStatDTO> {
    return readingStatApiDataSource.getTodayReadingStat()
}
