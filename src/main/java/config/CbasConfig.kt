/*
 * Immutable settings built by Builder; build checks that an application was given and turns the
 * chosen DebugMode into its ordinal for logType.
 */
package config

import android.app.Application
import com.zenvivo.event_capture_api.event.DebugMode
import tracking2.InternalAPI
import tracking2.ParamsProvider

/** Settings of one CBAS SDK instance (SymeVanAgentProvider.init); made with Builder. */
@OptIn(InternalAPI::class)
class CbasConfig private constructor(
    val application: Application,
    val baseUrl: String,
    val appKey: String,
    val appSecret: String,
    /** The DebugMode ordinal. */
    val logType: Int,
    val extraInfo: String?,
    val paramsProvider: ParamsProvider?,
) {
    /** The shared config store is keyed by the app key. */
    val appId: String get() = appKey

    /**
     * A setter left uncalled keeps its default: empty strings for baseUrl, appKey and appSecret,
     * and null for extraInfo; each setter returns the builder for chaining.
     */
    class Builder {
        private var application: Application? = null
        private var baseUrl = ""
        private var appKey = ""
        private var appSecret = ""
        /**
         * OFF gives logType 0, ON 1 and FILE 2, following the enum's declaration order.
         */
        private var debugMode = DebugMode.OFF
        private var extraInfo: String? = null
        private var paramsProvider: ParamsProvider? = null

        fun application(application: Application) = apply { this.application = application }
        fun baseUrl(baseUrl: String) = apply { this.baseUrl = baseUrl }
        fun appKey(appKey: String) = apply { this.appKey = appKey }
        fun appSecret(appSecret: String) = apply { this.appSecret = appSecret }
        fun debugMode(debugMode: DebugMode) = apply { this.debugMode = debugMode }
        fun extraInfo(extraInfo: String?) = apply { this.extraInfo = extraInfo }

        /**
         * Callers must opt in to InternalAPI to use this setter; left unset, the config carries no
         * ParamsProvider.
         */
        @InternalAPI
        fun paramsProvider(paramsProvider: ParamsProvider?) = apply { this.paramsProvider = paramsProvider }

        /** Throws if no application was given. */
        fun build() = CbasConfig(
            checkNotNull(application) { "application is required" },
            baseUrl, appKey, appSecret, debugMode.ordinal, extraInfo, paramsProvider,
        )
    }
}
