/*
 * Keeps one configuration object per environment as JSON in a DataStore named with the
 * environment's value as prefix, caching the latest loaded or saved object in LiveData.
 * loadEnvConfig prefers the cache, else parses stored JSON with Moshi via the given Type;
 * saveEnvConfig updates the cache, then writes JSON.
 */
package com.solviria.app.core.env.config

import androidx.lifecycle.MutableLiveData
import com.dylanc.datastore.DataStoreOwner
import com.dylanc.datastore.DataStorePreference
import com.solviria.app.core.env.Environment
import com.solviria.app.core.utils.KeyPrefixer
import com.solviria.app.core.utils.MoshiProvider
import java.lang.reflect.Type
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.log.ReaderLogger

 class EnvConfigRepository<T : IEnvConfig>(
    env: Environment,
    private val type: Type,
    private val defaultEnvConfig: T,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : DataStoreOwner(KeyPrefixer.withPrefix("env_config_preferences", env.value)), EnvConfigSource<T> {

    private val envConfigJson: DataStorePreference<String> by stringPreference("")

    private val currentEnvConfigLiveData = MutableLiveData<T?>()

    /**
     * Returns defaultEnvConfig until a posted value reaches the LiveData, which happens on the
     * main thread after postValue.
     */
    override val envConfig: T
        get() = currentEnvConfigLiveData.value ?: defaultEnvConfig

    suspend fun loadEnvConfig(): T {
        return withContext(ioDispatcher) {
            currentEnvConfigLiveData.value?.also {
                currentEnvConfigLiveData.postValue(it)
                return@withContext it
            }

            val json = envConfigJson.get()
            ReaderLogger.info(TAG, "loadEnvConfig : json=$json")

            // Missing or blank stored text, including before any save, yields defaultEnvConfig.
            val result = json?.takeIf { it.isNotBlank() }?.let {
                MoshiProvider.fromJson<T>(it, type)
            } ?: defaultEnvConfig

            currentEnvConfigLiveData.postValue(result)

            result
        }
    }

    suspend fun saveEnvConfig(envConfig: T) {
        withContext(ioDispatcher) {
            // The cache is posted before the write, so readers may see the new object even if
            // storing fails.
            currentEnvConfigLiveData.postValue(envConfig)

            val json = MoshiProvider.toJson(envConfig, type)
            ReaderLogger.info(TAG, "saveUserInfoPreference : json=$json")

            envConfigJson.set(json)
        }
    }

    companion object {
        private const val TAG = "EnvConfigRepository"
    }
}
