/*
 * Exposes the current config of type T for reading without suspending.
 */
package com.solviria.app.core.env.config

interface EnvConfigSource<T : IEnvConfig> {
    val envConfig: T
}
