/*
 * Fetches upgrade info from the remote config service on the IO dispatcher and maps the outcome to
 * a Result: the parsed body, empty data, a server failure or a caught error.
 */
package com.solviria.app.data.datasource.remote.upgrade

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.UpgradeInfoDTO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger
import app.network2.LoggingApiClient
import app.upload2.ResponseParser
import app.remote.ConfigService

class UpgradeRemoteSource(private val retrofitClient: LoggingApiClient) :
    UpgradeRemoteDataSource {
    
    /**
     * Created on first use, so the client builds the service only when an upgrade check runs.
     */
    private val apiService: ConfigService by lazy {
        retrofitClient.createService(ConfigService::class.java)
    }
    
    override suspend fun appUpgrade(appVersionCode: Int): Result<UpgradeInfoDTO> = withContext(Dispatchers.IO) {
        try {
            val response = apiService.getUpgradeInfo(appVersionCode)
            // Only code 0 is parsed; any other code comes back as Failed with the server's
            // message.
            if (response.code == 0) {
                val body = ResponseParser.parse(response)
                if (body != null) {
                    Result.Success(body)
                } else {
                    // 集合类型的空数据按空列表返回
                    if (Collection::class.java.isAssignableFrom(UpgradeInfoDTO::class.java)) {
                        val list: UpgradeInfoDTO = emptyList<Any>() as UpgradeInfoDTO
                        Result.Success(list)
                    } else {
                        Result.EmptyData()
                    }
                }
            } else {
                Result.Failed(response.code, response.message)
            }
        } catch (e: Throwable) {
            // Any throwable from the call or parsing is logged and returned as Error, not
            // rethrown.
            ReaderLogger.error("OKHTTP", "executeRequest: e=${e.message}", e)
            Result.Error(e)
        }
    }
}
