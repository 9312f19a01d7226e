package monitor

/**
 * Where the monitor uploads error logs, metric logs and the base (device/app) info; the host app
 * sets the addresses (blank until then: no request is built for a blank url).
 */
class HXMonitorUrlManager private constructor() {
    @Volatile
    var errorUploadUrl: String = ""

    @Volatile
    var metricUploadUrl: String = ""

    /** The base-info upload. */
    @Volatile
    var uploadUrl: String = ""

    companion object {
        private val INSTANCE = HXMonitorUrlManager()

        @JvmStatic
        fun getInstance(): HXMonitorUrlManager = INSTANCE
    }
}
