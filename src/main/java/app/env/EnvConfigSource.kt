package app.env

import com.solviria.app.core.env.EnvManager
import com.solviria.app.core.env.config.IEnvConfig

/**
 * The data source of environment variables configuration.
 *
 */
interface EnvConfigSource<T : IEnvConfig> : EnvManager<T> {

    /**
     * The unique key of the configuration.
     *
     */
    val envKey: String

    /**
     * A title describing the current configuration.
     *
     */
    val envTitle: String

}
