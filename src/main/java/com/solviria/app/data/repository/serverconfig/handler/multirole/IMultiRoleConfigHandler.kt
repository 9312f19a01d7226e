/*
 * Contract for holding the multi-role server config as observable state and for saving it to local
 * storage or restoring it from there.
 */
package com.solviria.app.data.repository.serverconfig.handler.multirole

import com.solviria.app.data.model.dto.response.MultiRoleServerConfigDTO
import kotlinx.coroutines.flow.StateFlow

interface IMultiRoleConfigHandler {
    val multiRoleConfigFlow: StateFlow<MultiRoleServerConfigDTO?>
    
    suspend fun updateMultiRoleConfig(config: MultiRoleServerConfigDTO?)
    suspend fun loadMultiRoleConfigFromLocal()
}
