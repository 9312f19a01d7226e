/*
 * Fetches upgrade info for an app version code through one suspend call that returns a Result.
 */
package com.solviria.app.data.datasource.remote.upgrade

import com.solviria.app.core.model.Result
import com.solviria.app.data.model.dto.response.UpgradeInfoDTO

interface UpgradeRemoteDataSource {
    
    /**
     * 获取应用升级信息
     */
    suspend fun appUpgrade(appVersionCode: Int): Result<UpgradeInfoDTO>
}
