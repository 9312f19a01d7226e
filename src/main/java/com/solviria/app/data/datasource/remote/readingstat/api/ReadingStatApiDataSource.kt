/*
 * Implements ReadingStatApi by passing each method to one ReadingStatService call inside
 * executeRequest, which turns that call into the returned Result. The service comes from the
 * injected LoggingApiClient and is shared by every method.
 */
package com.solviria.app.data.datasource.remote.readingstat.api

import com.solviria.app.core.network.executeRequest
import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.request.MergeGuestDailyStatRequest
import com.solviria.app.data.model.dto.request.OfflineReadingDotRequest
import com.solviria.app.data.model.dto.request.ReadingDotRequest
import com.solviria.app.data.model.dto.request.SetTargetReadingTimeRequest
import com.solviria.app.data.model.dto.response.TodayReadingStatDTO
import app.network2.LoggingApiClient
import app.remote.ReadingStatService

class ReadingStatApiDataSource(
    private val retrofitClient: LoggingApiClient,
) : ReadingStatApi {

    /**
     * Built on the first call and then reused. Kotlin's default lazy is synchronized, so calls
     * from concurrent coroutines still get a single service instance.
     */
    private val service by lazy {
        retrofitClient.createService(ReadingStatService::class.java)
    }

    override suspend fun setUseStatisticFunTime(): Result<Any> {
        return executeRequest {
            service.reportStatisticFunTimeUsed()
        }
    }

    override suspend fun mergeGuestDailyStat(request: MergeGuestDailyStatRequest): Result<Any> {
        return executeRequest {
            service.mergeGuestDailyStat(request)
        }
    }

    override suspend fun getTodayReadingStat(): Result<TodayReadingStatDTO> {
        return executeRequest {
            service.getTodayReadingStat()
        }
    }

    override suspend fun intervalDot(records: List<OfflineReadingDotRequest>): Result<Any> {
        // The list goes to the service unchanged, so an empty list is still sent as a request.
        return executeRequest {
            service.intervalDot(records)
        }
    }

    override suspend fun notifyReadingFinished(bookId: String): Result<Any> {
        return executeRequest {
            service.reportReadingFinished(
                ReadingDotRequest(bookId)
            )
        }
    }

    override suspend fun setTargetReadingTime(targetReadingTime: Int): Result<Any> {
        return executeRequest {
            // The Int is wrapped in a request body; no range check happens here.
            service.setTargetReadingTime(SetTargetReadingTimeRequest(targetReadingTime))
        }
    }
}
