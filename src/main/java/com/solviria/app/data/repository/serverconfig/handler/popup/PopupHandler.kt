/*
 * Maps the server's popup DTO to a domain PopupConfig, publishes it through a state flow and
 * stores it in app preferences as JSON. The stored form is the mapped domain object, not the DTO,
 * so loading parses PopupConfig directly without running the mapper again. The flow is set before
 * saving, and a failed load publishes null.
 */
package com.solviria.app.data.repository.serverconfig.handler.popup

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.domain.serverconfig.PopupConfig
import com.solviria.app.data.model.dto.response.ServerConfigsDTO
import com.solviria.app.data.model.mapper.toConfig
import com.solviria.app.data.preference.app.IAppPreference
import com.solviria.app.data.repository.user.IUserRepository
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import app.log.ReaderLogger

class PopupHandler(
    private val appPreference: IAppPreference,
    private val userRepository: IUserRepository
) : IPopupHandler {

    companion object {
        /**
         * Log tag for the debug output of updatePopupData.
         */
        private const val TAG = "PopupHandler"
    }

    private val _popupConfigFlow = MutableStateFlow<PopupConfig?>(null)
    override val popupConfigFlow: StateFlow<PopupConfig?> = _popupConfigFlow.asStateFlow()

    override suspend fun updatePopupData(popupConfigDTO: ServerConfigsDTO.PopupConfigDTO?) {
        ReaderLogger.debug(TAG, "updatePopupData: popupConfigDTO=$popupConfigDTO")
        // 转换配置
        val config = popupConfigDTO?.toConfig()
        _popupConfigFlow.value = config
        
        // 保存到本地
        var configJson = ""
        try {
            val adapter = MoshiProvider.getMoshi().adapter<PopupConfig>(
                (object : MoshiProvider.TypeToken<PopupConfig?>() {}
                    .javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
            ).indent("")
            configJson = adapter.toJson(config)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Runs even when serialization threw, in which case the empty string is saved.
        appPreference.savePopupConfigJson(configJson)
    }

    override suspend fun loadPopupDataFromLocal() {
        val configJson = appPreference.getPopupConfigJson()
        // The try expression evaluates to the parsed config, or to null when parsing throws.
        val config = try {
            val moshi = MoshiProvider.getMoshi()
            val adapter = moshi.adapter<PopupConfig>(
                (object : MoshiProvider.TypeToken<PopupConfig>() {}
                    .javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
            )
            adapter.fromJson(configJson)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        _popupConfigFlow.value = config
    }
}
