/*
 * Keeps the latest multi-role server config in a state flow and mirrors it into app preferences as
 * JSON. An update publishes the new value first and then serializes it with the shared Moshi
 * instance, so collectors see it even if serialization fails. A load reads the stored JSON back
 * and replaces whatever the flow held. The flow starts at null until one of the two methods runs.
 */
package com.solviria.app.data.repository.serverconfig.handler.multirole

import com.solviria.app.core.utils.MoshiProvider
import com.solviria.app.data.model.dto.response.MultiRoleServerConfigDTO
import com.solviria.app.data.preference.app.IAppPreference
import java.lang.reflect.ParameterizedType
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MultiRoleConfigHandler(
    private val appPreference: IAppPreference
) : IMultiRoleConfigHandler {

    private val _multiRoleConfigFlow = MutableStateFlow<MultiRoleServerConfigDTO?>(null)
    override val multiRoleConfigFlow: StateFlow<MultiRoleServerConfigDTO?> = _multiRoleConfigFlow.asStateFlow()

    override suspend fun updateMultiRoleConfig(config: MultiRoleServerConfigDTO?) {
        _multiRoleConfigFlow.value = config

        // 序列化
        fun convert2Json(): String {            
            var configJson = ""
            try {
                // The anonymous TypeToken subclass keeps its type argument in its generic
                // superclass, which is read here as the adapter's target type; indent("") keeps
                // the output compact.
                val adapter = MoshiProvider.getMoshi().adapter<MultiRoleServerConfigDTO>(
                    (object : MoshiProvider.TypeToken<MultiRoleServerConfigDTO>() {}
                        .javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
                ).indent("")
                configJson = adapter.toJson(config)
            } catch (e: Exception) {
                // On failure configJson stays empty, and that empty string is still saved below.
                e.printStackTrace()
            }
            return configJson
        }

        val configJson = convert2Json()
        appPreference.saveMultiRoleConfigJson(configJson)
    }

    override suspend fun loadMultiRoleConfigFromLocal() {
        val configJson = appPreference.getMultiRoleConfigJson()

        // 反序列化
        fun convert2Config(): MultiRoleServerConfigDTO? {
            var multiRoleConfigDTO: MultiRoleServerConfigDTO? = null
            try {
                val moshi = MoshiProvider.getMoshi()
                val adapter = moshi.adapter<MultiRoleServerConfigDTO>(
                    (object : MoshiProvider.TypeToken<MultiRoleServerConfigDTO>() {}
                        .javaClass.genericSuperclass as ParameterizedType).actualTypeArguments.first()
                )
                // Any exception thrown while parsing is caught below, and the result stays null.
                multiRoleConfigDTO = adapter.fromJson(configJson)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return multiRoleConfigDTO
        }

        val config = convert2Config()
        // Assigned even when null, so a failed load clears any value set earlier by an update.
        _multiRoleConfigFlow.value = config
    }

}
