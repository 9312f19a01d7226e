/*
 * Contract for exposing the popup config as observable state, built from the server DTO on update
 * and restored from local storage.
 */
package com.solviria.app.data.repository.serverconfig.handler.popup

import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import kotlinx.coroutines.flow.StateFlow

interface IPopupHandler {
    val popupConfigFlow: StateFlow<PopupConfig?>
    
    suspend fun updatePopupData(popupConfigDTO: ServerConfigsDTO.PopupConfigDTO?)
    suspend fun loadPopupDataFromLocal()
}
