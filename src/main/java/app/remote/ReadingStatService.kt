/*
 * Retrofit endpoints for reading statistics, served under /stat/reading instead of the /api prefix
 * the other services here use. Every method is a POST, including getTodayReadingStat, which sends
 * no body yet returns a typed result. intervalDot uploads a list of offline dot requests in one
 * call. reportStatisticFunTimeUsed sends no body at all.
 */
package app.remote

import com.solviria.app.core.network.ApiResponse
import com.solviria.app.data.model.dto.request.MergeGuestDailyStatRequest
import com.solviria.app.data.model.dto.request.OfflineReadingDotRequest
import com.solviria.app.data.model.dto.request.ReadingDotRequest
import com.solviria.app.data.model.dto.request.SetTargetReadingTimeRequest
import com.solviria.app.data.model.dto.response.TodayReadingStatDTO
import retrofit2.http.Body
import retrofit2.http.POST

interface ReadingStatService {

    @POST("/stat/reading/finished")
    suspend fun reportReadingFinished(@Body request: ReadingDotRequest): ApiResponse<Any>

    @POST("/stat/reading/intervalDot")
    suspend fun intervalDot(@Body request: List<OfflineReadingDotRequest>): ApiResponse<Any>

    @POST("/stat/reading/setTargetReadingTime")
    suspend fun setTargetReadingTime(@Body request: SetTargetReadingTimeRequest): ApiResponse<Any>

    @POST("/stat/reading/setUseStatisticFunTime")
    suspend fun reportStatisticFunTimeUsed(): ApiResponse<Any>

    @POST("/stat/reading/mergeGuestDailyStat")
    suspend fun mergeGuestDailyStat(@Body request: MergeGuestDailyStatRequest): ApiResponse<Any>

    @POST("/stat/reading/getTodayReadingStat")
    suspend fun getTodayReadingStat(): ApiResponse<TodayReadingStatDTO>
}
