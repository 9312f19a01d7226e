/*
 * Declares the contract for fetching server configs and server time, each as a suspending call
 * returning a Result.
 */
package com.solviria.app.data.datasource.remote.config

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import com.solviria.app.data.model.dto.response.ServerTimeDTO

interface ServerConfigSource {
    suspend fun getConfigs(): Result<ServerConfigsDTO>
    suspend fun getServerTime(): Result<ServerTimeDTO>
}
