/*
 * Obtains an access token for the app and decides whether the configuration must be refreshed.
 * handle builds a request from the app key, app version, device UDID and OS release, sends it, and
 * first parses the reply as a base model. A zero code hands the token to the processor and
 * compares the returned config version with the one stored locally. A mismatch dispatches an
 * InitParam of the same type back to the processor. A match enables uploading directly, as
 * ConfigController does after it saves the config.
 */
package app.report

import android.os.Build
import com.zenvivo.symevan.net.SymeVanApiClient
import com.zenvivo.symevan.net.model.req.AccessTokenRequestModel
import com.zenvivo.symevan.net.model.resp.AccessTokenRespModel
import com.zenvivo.symevan.net.model.resp.BaseRespModel
import com.zenvivo.symevan.processor.SymeVanProcessor
import app.tracking.InitParam
import app.tracking.TrackParam
import common.AppHolder
import common.EventTracker
import common.JsonUtil
import common.SharedConfigStore
import com.zenvivo.symevan.utils.AppInfoProvider
import com.orhanobut.logger.Logger

/**
 * Token controller
 */
class TokenController(
    private val processor: SymeVanProcessor,
) : RequestController {

    companion object {
        internal const val TOKEN_PATH = "/spider/api/v1/access_token"
    }

    // Handle request
    override fun handle(param: TrackParam) {
        logint("The Token request")

        val text = buildRequestText(param) ?: run {
            Logger.d("Token requestText is null")
            return
        }

        // request returns the reply text directly, so parsing runs right after it on the calling
        // thread.
        parseTokenResponse(param, SymeVanApiClient.request(param.type, text, TOKEN_PATH, "token"))
    }

    // Parse the first layer
    private fun parseTokenResponse(
        param: TrackParam,
        originalRespText: String,
    ) {
        val baseRespModel = JsonUtil.fromJson<BaseRespModel>(originalRespText)

        if (baseRespModel == null) {
            log("Base response model is null")
            return
        }

        // Non-zero codes stop here, leaving the token and config state unchanged.
        if (baseRespModel.code != 0) {
            handleErrorCode(baseRespModel, originalRespText)
            return
        }

        // Parse secondary response
        handleTokenSuccess(param.type, originalRespText)
    }

    // Handle request failure
    private fun handleErrorCode(
        baseRespModel: BaseRespModel,
        originalRespText: String,
    ) {
        val errorCode = baseRespModel.code
        when (errorCode) {
            40001 -> log("appKey error")
            -200 -> log("network connect error")
            -100 -> log("circuit breaker mode")
            // Only a data error reports the app key and secret through EventTracker; other codes
            // are only logged, and unlisted codes log the raw reply.
            40006 -> handleDataError()
            else -> log("unknown error respText = $originalRespText")
        }
    }

    private fun handleDataError() {
        log("data error")
        EventTracker.reportTokenError(processor.mCbasConfig.appKey, processor.mCbasConfig.appSecret)
    }

    // Token request succeeded
    fun handleTokenSuccess(
        type: Int,
        responseText: String,
    ) {
        logint("The Token request successful")

        val model = JsonUtil.fromJson<AccessTokenRespModel>(responseText)
        // A reply without data returns before the processor receives anything.
        val tokenData = model?.data ?: return

        // Save token data
        processor.onTokenReceived(tokenData)

        handleConfigVersion(type, tokenData.configVersion)
    }

    private fun handleConfigVersion(
        type: Int,
        configVersion: String,
    ) {
        // The stored config is keyed by app key, and its first element is the saved version
        // string.
        val localConfigVersion = SharedConfigStore.getConfig(processor.mCbasConfig.appKey).first
        // Equal strings skip the config request; any difference, such as "3" stored locally
        // against "4" returned, triggers a refresh.
        if (localConfigVersion != configVersion) {
            logint("Config version mismatch, updating local config.")
            processor.dispatch(InitParam(type))
        } else {
            logint("The configuration version returned by the auth interface is consistent with the local version")

            processor.isUploadEnabled = true
        }
    }

    private fun log(message: String) {
        Logger.e("The Token request $message")
    }

    private fun logint(message: String) {
        Logger.i(message)
    }


    // Token request path
    fun getPath(): String {
        return TOKEN_PATH
    }

    fun buildRequestText(
        param: TrackParam,
    ): String? {

        val config = processor.mCbasConfig

        val udid = AppInfoProvider.getInstance().getUDID(config.application)

        val appKey = config.appKey

        val appVersion = AppHolder.getVersionName(config.application)

        val model = AccessTokenRequestModel(appKey, appVersion, udid, Build.VERSION.RELEASE)

        return JsonUtil.toJson(model)
    }

}
