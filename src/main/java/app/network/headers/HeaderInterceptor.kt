/*
 * Adds a shared set of identity, auth, locale and device headers to each OkHttp request. User
 * agent, language, device info and time zone are fixed when the interceptor is built. The device
 * id and the two tokens arrive later through the update methods, each of which swaps in a new
 * immutable snapshot. getParams builds the header map from the current snapshot plus the
 * distribution headers, and intercept copies that map onto the outgoing request.
 */
package app.network.headers

import android.content.Context
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.DeviceUtils as UtilCodeDeviceUtils
import com.solviria.app.core.utils.DeviceInfo
import com.solviria.app.core.utils.DeviceUtils
import java.util.TimeZone
import lo.LanguageUtils
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject
import app.log.ReaderLogger
import app.provider.ParamsProvider

class HeaderInterceptor(
    private val appContext: Context,
    private val clientDistributionInfo: ClientDistributionInfo,
) : Interceptor, ParamsProvider {

    /**
     * Language, device info and time zone are captured once here; the update methods never refresh
     * them.
     */
    private var params = InnerParams(
        userAgent = UserAgent.format(),
        apiVersion = "v1",
        lang = LanguageUtils.getLanguage(appContext),
        os = buildDeviceInfoJson(),
        timeZone = TimeZone.getDefault().id,
    )

    private fun buildDeviceInfoJson(): String {
        val deviceInfo = DeviceInfo.getInstance(appContext)
        return JSONObject()
            .put("brand", DeviceUtils.getBrand())
            .put("model", UtilCodeDeviceUtils.getModel())
            .put("manufacturer", UtilCodeDeviceUtils.getManufacturer())
            .put("os", "Android")
            .put("os_version", UtilCodeDeviceUtils.getSDKVersionName())
            .put("sdk_version", UtilCodeDeviceUtils.getSDKVersionCode())
            .put("soc_model", deviceInfo.socModel)
            .put("supports_arm64", deviceInfo.supportsArm64)
            .put("memory_bytes", deviceInfo.memoryBytes)
            .put("memory_source", deviceInfo.memorySource)
            .toString()
    }

    fun updateUuid(uuid: String) {
        ReaderLogger.debug("HeaderInterceptor", "updateUuid: uuid=$uuid")
        params = params.copy(uuid = uuid)
    }

    fun updateToken(token: String) {
        ReaderLogger.debug("HeaderInterceptor", "updateToken")
        // Setting a user token clears the guest token, and the reverse holds below, so at most one
        // of x-token and x-g-token is sent.
        params = params.copy(token = token, guestToken = "")
    }

    fun updateGuestToken(token: String) {
        ReaderLogger.debug("HeaderInterceptor", "updateGuestToken")
        params = params.copy(guestToken = token, token = "")
    }

    override fun getParams(): Map<String, Any?> = buildMap {
        // The Android id is read on every call rather than stored in the snapshot.
        put("x-android-id", DeviceUtils.getAndroidId(appContext))
        // Read the current snapshot once so all headers come from the same state
        val params = this@HeaderInterceptor.params
        if (params.uuid.isNotBlank()) put("x-device-id", params.uuid)
        if (params.token.isNotBlank()) put("x-token", params.token)
        if (params.guestToken.isNotBlank()) put("x-g-token", params.guestToken)
        put("x-user-agent", params.userAgent)
        put("x-v", params.apiVersion)
        put("x-lang", params.lang)
        put("x-os", params.os)
        if (params.timeZone.isNotBlank()) {
            put("x-time-zone", params.timeZone)
        }
        putAll(clientDistributionInfo.toHeaders())
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        var builder = chain.request().newBuilder()
        // Null values become empty strings, and addHeader appends, so a header already on the
        // request stays alongside the new one.
        getParams().forEach { (k, v) ->
            builder = builder.addHeader(k, v?.toString() ?: "")
        }
        return chain.proceed(builder.build())
    }

    /**
     * An empty string means the value is not set; getParams skips a blank uuid, token, guest token
     * or time zone.
     */
    private data class InnerParams(
        val uuid: String = "",
        val token: String = "",
        val guestToken: String = "",
        val userAgent: String = "",
        val apiVersion: String = "",
        val lang: String = "",
        val os: String = "",
        val timeZone: String = "",
    )

    companion object UserAgent {

        /**
         * Produces a value such as "Android/1.2.3" from the app's version name.
         */
        fun format(): String {
            return "Android/${AppUtils.getAppVersionName()}"
        }
    }
}
