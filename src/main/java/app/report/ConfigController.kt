/*
 * Fetches the reporting configuration once the processor holds a token, stores it, and turns
 * uploading on. handle checks readiness, posts the buffer's name and summary as JSON, and reads
 * the reply in two passes. The first pass reads it as a base model and picks the error or success
 * path by code. The second reads it as the full config model. On success the config version, batch
 * size, buffer size and decoded key are saved under the app key, and the processor's upload flag
 * is set.
 */
package app.report

import android.util.Base64
import com.zenvivo.symevan.net.SymeVanApiClient
import com.zenvivo.symevan.net.model.req.TrackConfigRequestModel
import com.zenvivo.symevan.net.model.resp.BaseRespModel
import com.zenvivo.symevan.net.model.resp.TrackConfigRespModel
import com.zenvivo.symevan.processor.SymeVanProcessor
import app.tracking.TrackParam
import common.JsonUtil
import common.SharedConfigStore
import com.orhanobut.logger.Logger

/**
 * Configuration controller
 */
class ConfigController(
    private val processor: SymeVanProcessor,
) : RequestController {

    companion object {
        private const val CONFIG_PATH = "/spider/api/v1/report/track_config"
    }

    // Handle request
    override fun handle(param: TrackParam) {
        Logger.i("The Config request")

        if (!isReady(param)) {
            log("Request is not ready for the given paramModel: $param")
            return
        }

        // A null body ends the request before any network call is made.
        val requestText = buildRequestText(param) ?: run {
            log("requestText is null")
            return
        }

        val responseText = SymeVanApiClient.request(
            param.type,
            requestText,
            CONFIG_PATH,
            "configure"
        )

        handleConfigResponse(param, responseText)
    }

    // Parse the initial response
    private fun handleConfigResponse(
        param: TrackParam,
        responseText: String,
    ) {
        // An unparseable reply is logged and dropped, leaving upload state unchanged.
        val base = JsonUtil.fromJson<BaseRespModel>(responseText)

        if (base == null) {
            log("Base response model is null")
            return
        }

        if (base.code != 0) {
            reportResponseError(base, responseText)
        } else {
            handleConfigSuccess(param.type, responseText)
        }
    }

    // Handle configuration request failure
    private fun reportResponseError(
        baseRespModel: BaseRespModel,
        originalRespText: String,
    ) {
        // Called only for non-zero codes; codes not listed here log the whole raw response.
        when (baseRespModel.code) {
            -200 -> log("Network connection error")
            -100 -> log("Circuit breaker mode")
            40006 -> log("Data error")
            40002 -> log("Token is invalid")
            70000 -> log("Server busy error")
            else -> log("Unknown error occurred $originalRespText")
        }
    }

    // Successfully obtained configuration data
    fun handleConfigSuccess(
        type: Int,
        responseText: String,
    ) {
        val model = JsonUtil.fromJson<TrackConfigRespModel>(responseText)

        // A missing data block returns silently, so the upload flag keeps its previous value.
        val data = model?.data ?: return

        Logger.i("ConfigController request successful and parameters parsed correctly")

        processor.isUploadEnabled = true

        applyConfigData(data)
    }

    // Store configuration data
    private fun applyConfigData(data: TrackConfigRespModel.TrackConfigData) {
        // Settings are keyed by the processor's app key, the same key TokenController reads when
        // comparing config versions.
        val appKey = processor.mCbasConfig.appKey

        // Save configuration data
        SharedConfigStore.saveConfig(
            appKey = appKey,
            configVersion = data.configVersion,
            batchSize = data.batchSize,
            bufferSize = data.bufferS,
            ak = decodeAccessKey(data.ak)
        )

        logint("Parsed AK")
    }

    // Parse the AK key: keep every even-indexed character, then Base64-decode
    private fun decodeAccessKey(encoded: String): ByteArray {
        val sb = StringBuilder()

        // For example, "a1b2" keeps indices 0 and 2 and yields "ab" before decoding.
        encoded.forEachIndexed { index, char ->
            if (index % 2 == 0) sb.append(char)
        }

        return Base64.decode(sb.toString(), Base64.NO_WRAP)
    }

    private fun log(message: String) {
        Logger.e("ConfigController: $message")
    }

    private fun logint(message: String) {
        Logger.d(message)
    }

    fun isReady(
        param: TrackParam,
    ): Boolean {
        // Readiness depends only on the processor's token flag; the param is not consulted.
        return processor.isTokenReady
    }

    fun buildRequestText(
        param: TrackParam,
    ): String? {

        val book = processor.buffer

        val model = TrackConfigRequestModel(book.name, book.summary)

        return JsonUtil.toJson(model)
    }

    fun getPath(): String = CONFIG_PATH
}
