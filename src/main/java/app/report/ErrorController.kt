/*
 * Sends a message report for a tracked event and checks the reply. buildRequestText expects a
 * MessageParam and combines its message with the device UDID, app key and buffer summary. Any
 * failure while building gives null, and handle then stops before the network call. Exceptions in
 * handle are caught and only their message is logged, so a failed report never reaches the caller.
 */
package app.report

import com.zenvivo.symevan.net.SymeVanApiClient
import com.zenvivo.symevan.net.model.req.ErrorRequestModel
import com.zenvivo.symevan.net.model.resp.BaseRespModel
import com.zenvivo.symevan.processor.SymeVanProcessor
import app.tracking.MessageParam
import app.tracking.TrackParam
import common.JsonUtil
import com.zenvivo.symevan.utils.AppInfoProvider
import com.orhanobut.logger.Logger

/**
 * Error controller
 */
class ErrorController(
    private val processor: SymeVanProcessor,
) : RequestController {

    companion object {
        private const val ERROR_PATH = "/spider/api/v1/report/message"
    }

    // Handle request
    override fun handle(param: TrackParam) {
        try {
            // A null body, including one from a param of another type, ends the call silently.
            val requestText = buildRequestText(param) ?: return

            val responseText = SymeVanApiClient.request(
                param.type,
                requestText,
                ERROR_PATH,
                "error"
            )

            val model = JsonUtil.fromJson<BaseRespModel>(responseText)

            // An unparseable reply and a non-success code share one error log.
            if (model == null || !model.isSuccess()) {
                Logger.e("Exception interface request error")
            } else {
                handleReportResponse(param.type, responseText)
            }

        } catch (
            e: Exception,
        ) {
            e.message?.let {
                Logger.e(it)
            }
        }
    }

    // Handle response
    fun handleReportResponse(
        type: Int,
        responseText: String,
    ) {

    }

    fun getPath(): String {
        return ERROR_PATH
    }

    fun buildRequestText(
        param: TrackParam,
    ): String? {

        try {
            // A param that is not a MessageParam throws here and is caught below, so the method
            // returns null.
            val msgParam = param as MessageParam

            val appKey = processor.mCbasConfig.appKey

            val label = processor.buffer.summary

            val udid = AppInfoProvider.getInstance().getUDID(processor.mCbasConfig.application)

            val model = ErrorRequestModel(udid, appKey, label, msgParam.message)

            return JsonUtil.toJson(model)
        } catch (
            e: Exception,
        ) {
            Logger.e("ErrorController ${e.message}")
        }

        return null
    }
}
