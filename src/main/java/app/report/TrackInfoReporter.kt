/*
 * Uploads locally stored tracking events to the server and reacts to the reply. handle checks
 * readiness, then buildRequestText reads a batch of rows from the database manager, parses each
 * row's JSON, prefixes its oid, gzips the array, AES-encrypts it when a key is configured,
 * Base64-encodes it and wraps it with the processor's buffer fields. handleResponse maps the
 * server code to an action: success and code 40006 both increment buffer.level and delete the
 * batch, while token, config and decryption failures dispatch FlushParam or InitParam to the
 * processor. minId and maxId are shared between building and deleting, so a batch must be built
 * before it is deleted.
 */
package app.report

import android.util.Base64
import android.util.Log
import app.renratia.CbasInitializer
import com.orhanobut.logger.Logger
import app.tracking.FlushParam
import app.tracking.InitParam
import app.tracking.TrackParam
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zenvivo.symevan.net.SymeVanApiClient
import com.zenvivo.symevan.net.model.req.TrackInfoRequestModel
import com.zenvivo.symevan.net.model.resp.BaseRespModel
import com.zenvivo.symevan.processor.SymeVanProcessor
import common.AesCipher
import common.EventTracker
import common.JsonUtil
import common.SharedConfigStore
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * 上报埋点数据请求
 */
internal class TrackInfoReporter(
    private val processor: SymeVanProcessor
) : RequestController {

    /**
     * Both hold the time values of the batch's boundary rows, not row ids. They are overwritten by
     * each successful buildRequestText call and read by handleUploadSuccess and
     * handleDataException to delete that range.
     */
    private var minId: Long = 0L  // 最早的 ID
    private var maxId: Long = 0L  // 最晚的 ID

    /*-------------------------------------- 私有方法 --------------------------------------*/

    /**
     * 使用 GZIP 算法压缩数据
     * @param data 待压缩的数据
     * @return 压缩后的数据
     */
    private fun gzipCompress(data: ByteArray): ByteArray {
        // finish() must run before toByteArray(), or the GZIP trailer would be missing from the
        // output. The finally block closes both streams even when write throws, and that exception
        // reaches the catch in buildRequestText.
        val byteArrayOutputStream = ByteArrayOutputStream()
        val gzipOutputStream = GZIPOutputStream(byteArrayOutputStream)
        return try {
            gzipOutputStream.write(data)
            gzipOutputStream.finish()
            byteArrayOutputStream.toByteArray()
        } finally {
            gzipOutputStream.close()
            byteArrayOutputStream.close()
        }
    }

    /**
     * 处理请求未准备就绪的情况
     *
     * @param sceneType 当前事件场景的类型
     */
    private fun handleNotReady(sceneType: Int) {
        // checkReady fails when either flag is false. A missing token dispatches FlushParam;
        // otherwise the token is ready, so uploads must be disabled, and InitParam is dispatched
        // instead.
        if (!processor.isTokenReady) {
            logMessage("Authentication is not enabled.")
            processor.dispatch(FlushParam(sceneType))
        } else {
            logMessage("Configuration request is not enabled.")
            processor.dispatch(InitParam(sceneType))
        }
    }

    /**
     * 处理数据解密失败的情况
     *
     * @param sceneType 当前事件场景的类型
     */
    private fun handleDecryptFailure(sceneType: Int) {
        logMessage("Data decryption failed")
        processor.dispatch(InitParam(sceneType))
    }

    /**
     * 处理数据异常的情况
     *
     * 服务端返回 `40006` 时调用：记录异常信息并上报，随后将队列ID自增 1，并删除本地数据库中对应的数据。
     *
     * @param type 当前事件场景的类型
     * @param code 数据响应状态码
     */
    private fun handleDataException(type: Int, code: Int?) {
        // The queue id is logged and reported before it is incremented, so the report carries the
        // id of the batch that was rejected.
        logMessage("Data exception occurred: $code, queueId: ${processor.buffer.level}")
        // 上报缓冲区信息
        EventTracker.reportDeleteData(
            appKey = processor.mCbasConfig.appKey,
            baseUrl = processor.mCbasConfig.baseUrl,
            produceId = processor.buffer.title,
            queueId = processor.buffer.level,
            sign = processor.buffer.summary,
            coldStartId = processor.hashKey
        )
        // The batch is skipped just as on success: the queue id advances and the rows are removed,
        // so the rejected data is not sent again.
        processor.buffer.apply {
            level += 1
        }
        // When no database manager exists, no rows are deleted, and the rows stay in the database.
        CbasInitializer.databaseManager?.deleteData(minId, maxId, type)
    }

    /**
     * 处理服务端的响应
     *
     * @param respText 服务端生成的响应文本
     * @param sceneType 当前事件场景的类型
     */
    private fun handleResponse(respText: String, sceneType: Int) {
        // Parsing runs while holding the JsonUtil lock. A parse failure yields null, so
        // respModel?.code is null and the else branch logs the raw text.
        val respModel = synchronized(JsonUtil) {
            try {
                JsonUtil.gson.fromJson<BaseRespModel>(respText, object : TypeToken<BaseRespModel>() {}.type)
            } catch (e: Exception) {
                Logger.d("JSON parsing error: ${Log.getStackTraceString(e)}")
                null
            }
        }
        // Codes 70000, -100 and -200 are only logged. Nothing is deleted and the level is not
        // changed, so the same rows can be queried again on a later attempt. For example, code
        // 40002 leads to handleInvalidToken and a FlushParam dispatch.
        when (respModel?.code) {
            0 -> handleUploadSuccess(sceneType, respText)
            70000 -> logMessage("Server is busy")
            -100 -> logMessage("Circuit breaker mode")
            -200 -> logMessage("Network connection error")
            40002 -> handleInvalidToken(sceneType)
            40005 -> handleDecryptFailure(sceneType)
            40006 -> handleDataException(sceneType, respModel.code)
            else -> logMessage("Unknown error occurred, respText = $respText")
        }
    }

    /**
     * 处理 Token 无效的情况
     *
     * 该方法在接收到服务端 `40002` 错误码时被调用。
     *
     * @param sceneType 当前事件场景的类型
     */
    private fun handleInvalidToken(sceneType: Int) {
        logMessage("Token is invalid")
        processor.dispatch(FlushParam(sceneType))
    }

    /**
     * 在 JSON 对象中为 oid 字段添加前缀。
     * 如果 JSON 对象中包含 oid 字段，并且 oid 中包含下划线 (_)，则在 oid 前面添加 summary 前缀。
     *
     * @param jsonObject 传入的 JSON 对象。
     * @return 如果 jsonObject 为 null，则返回 null；
     * 如果 oid 字段包含下划线 (_)，则在 oid 前面添加 summary 前缀并返回 jsonObject。
     * 如果 oid 字段不包含下划线 (_)，则直接返回 jsonObject。
     */
    private fun prefixOid(jsonObject: JsonObject?): JsonObject? {
        // Example: with summary "S", oid "a_b" becomes "Sa_b", while oid "ab" is left unchanged.
        // The object is changed in place and also returned.
        if (jsonObject != null && jsonObject.has("oid")) {
            val oid = jsonObject.get("oid").asString
            if (oid.contains("_")) {
                jsonObject.addProperty("oid", "${processor.buffer.summary}$oid")
            }
        }
        return jsonObject
    }

    private fun logMessage(message: String) {
        Logger.d("The TrackInfo request $message")
    }

    /*-------------------------------------- 公开接口方法 --------------------------------------*/

    /**
     * 发送 HTTP 请求并处理响应
     * @param paramModel 事件参数模型，用于构建请求文本
     */
    override fun handle(paramModel: TrackParam) {
        // The order is readiness check, request building, network call, then response handling. A
        // failed check or a null request text ends the call with no request sent.
        if (!checkReady(paramModel)) {
            logMessage("TrackInfo Request is not ready for the given paramModel")
            return
        }
        val requestText = buildRequestText(paramModel) ?: run {
            logMessage("requestText is null")
            return
        }
        val respText = SymeVanApiClient.request(paramModel.type, requestText, apiPath, "trackInfo")
        handleResponse(respText, paramModel.type)
    }

    /**
     * 获取 API 请求路径
     *
     * @return 返回API的请求路径
     */
    val apiPath: String
        get() = "/spider/api/v1/report/track_info"

    /**
     * 构建请求文本
     *
     * @param paramModel 事件参数模型
     * @return 请求的文本或 `null`
     */
    fun buildRequestText(paramModel: TrackParam): String? {
        val appId = processor.mCbasConfig.appId
        // The config's second component caps how many rows queryData returns for this scene type.
        // The same config's fourth component is read later as the encryption key.
        val limit = SharedConfigStore.getConfig(appId).second
        val databaseResult = CbasInitializer.databaseManager?.queryData(System.currentTimeMillis(), paramModel.type, limit)
        // This covers both a missing database manager (null) and an empty result. minId and maxId
        // then keep their earlier values.
        if (databaseResult.isNullOrEmpty()) {
            Logger.e("No limit data")
            return null
        }
        // Rows come newest first (ORDER BY time DESC), so the last and first time values bound the
        // batch; deleteData later removes exactly this minId..maxId range after the server accepts it.
        minId = databaseResult.last().time
        maxId = databaseResult.first().time
        val jsonArray = JsonArray()
        // A row that fails to parse adds a null to the array, which Gson stores as a JSON null.
        // That row is still inside the minId..maxId range and is deleted with the batch.
        databaseResult.forEach { trackInfo ->
            val jsonBefore = synchronized(JsonUtil) {
                try {
                    JsonUtil.gson.fromJson<JsonObject>(trackInfo.content, object : TypeToken<JsonObject>() {}.type)
                } catch (e: Exception) {
                    Logger.d("JSON parsing error: ${Log.getStackTraceString(e)}")
                    null
                }
            }
            jsonArray.add(prefixOid(jsonBefore))
        }
        // 数据先进行 GZIP 压缩
        val compressedData = try {
            // The JSON array is turned into a string and then into UTF-8 bytes before compressing.
            // Any compression error aborts the batch by returning null.
            gzipCompress(jsonArray.toString().toByteArray(Charsets.UTF_8))
        } catch (e: Exception) {
            Logger.d("Failed to compress data: ${e.message}")
            return null
        }
        // 压缩后再进行加密处理
        val encryptedData: ByteArray
        val key = SharedConfigStore.getConfig(appId).fourth
        // With an empty key, the gzip bytes are sent unencrypted, and the request still marks them
        // as "gzip".
        if (key.isNotEmpty()) {
            encryptedData = AesCipher.encrypt(compressedData, key)
        } else {
            Logger.d("Empty encryption key found, skipping encryption")
            encryptedData = compressedData
        }
        // 将要发送的数据转为 Base64 字符串
        val data = Base64.encodeToString(encryptedData, Base64.NO_WRAP)
        return JsonUtil.toJson(
            TrackInfoRequestModel(
                data,
                processor.buffer.name,
                processor.buffer.title,
                processor.buffer.level,
                processor.buffer.summary,
                System.currentTimeMillis(),
                "gzip"
            )
        )
    }

    /**
     * 处理上传成功的响应
     *
     * 在此方法中，我们将队列ID自增 1，并删除本地数据库中的数据。
     *
     * @param type 当前事件场景的类型
     * @param respText 服务端响应文本
     */
    fun handleUploadSuccess(type: Int, respText: String) {
        // The level increment comes before the deletion, so the next batch is sent with the new
        // queue id.
        Logger.e("TrackInfo upload successful")
        processor.buffer.apply {
            level += 1
        }
        CbasInitializer.databaseManager?.deleteData(minId, maxId, type)
    }

    /**
     * 检查是否满足请求的准备条件
     *
     * 该方法检查Token是否已准备好，并且上传是否已启用。如果条件满足，则返回true；否则，返回false并处理未准备就绪的情况。
     *
     * @param paramModel 事件参数模型
     * @return 如果Token已准备好并且上传启用，返回true；否则返回false。
     */
    fun checkReady(paramModel: TrackParam): Boolean {
        // Both the token and the upload flag must be ready. When either is not, handleNotReady
        // dispatches a recovery param.
        if (!processor.isTokenReady
            || !processor.isUploadEnabled
        ) {
            handleNotReady(paramModel.type)
            return false
        }
        return true
    }
}
