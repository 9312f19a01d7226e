/*
 * Declares suspend setters paired with getters for each app setting: console and file logging, the
 * environment, the TTS server config with its custom host and port, and local chunked TTS. Every
 * getter except the environment one returns a nullable value, so an implementation can report a
 * setting with no stored value.
 */
package com.solviria.app.core.preference

import com.solviria.app.core.env.Environment

/**
 * App preferences
 */
interface AppPreferences {
    
    // Console log
    suspend fun setConsoleLogEnabled(enabled: Boolean)
    suspend fun getConsoleLogEnabled(): Boolean?
    
    // File log
    suspend fun setFileLogEnabled(enabled: Boolean)
    suspend fun getFileLogEnabled(): Boolean?
    
    // Environment
    suspend fun saveEnvironment(env: Environment)
    /**
     * Unlike the other getters, this one takes a caller-supplied fallback and always returns a
     * non-null Environment.
     */
    suspend fun getEnvironment(defaultEnvironment: Environment): Environment
    
    // TTS server config
    suspend fun setTtsServerConfig(config: String)
    suspend fun getTtsServerConfig(): String?
    
    // TTS server custom host
    suspend fun setTtsServerCustomHost(host: String)
    suspend fun getTtsServerCustomHost(): String?

    
    // TTS server custom port
    suspend fun setTtsServerCustomPort(port: String)
    /**
     * The port is stored and returned as a String, not a number.
     */
    suspend fun getTtsServerCustomPort(): String?

    suspend fun setChunkTtsEnabledLocal(enabled: Boolean)
    suspend fun getChunkTtsEnabledLocal(): Boolean?
}
