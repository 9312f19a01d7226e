/*
 * Sends a text message to a server by gzip-compressing it and AES-encrypting it with a fresh
 * random key, then RSA-encrypting that key with the configured public key so both travel in one
 * JSON POST. upload runs the steps in order: make the key, wrap it, compress and encrypt the
 * message, let the subclass build the request bean, fill in the config fields, then build and
 * enqueue the HTTP request. Each failing step reports once through the UploadCallback and returns.
 * UploadResponseCallback turns the server reply into onSuccess or onFailure.
 */
package app.upload

import com.evtanix.android.monitor.uploads.client.bean.BaseResponseBean
import com.evtanix.android.monitor.uploads.client.bean.RequestBean
import com.evtanix.android.monitor.utils.request.exception.EncryptErrorException
import com.evtanix.android.monitor.utils.request.exception.ServerErrorException
import crypto.AesEncryptor
import crypto.RsaEncryptor
import app.monitor.http.HttpClientProvider
import network.ResponseCallback
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import app.log.ReaderLogger
import utils.AppUtils
import utils.GsonUtils
import utils.GzipUtils
import java.security.SecureRandom

/**
 *
 * 日志上传客户端
 *
 */
abstract class BaseUploadClient(private val config: UploadConfig) : MonitorUploader {

    private var client: OkHttpClient? = HttpClientProvider.httpClient()

    override fun upload(message: String, userInfoMd5: String?, callback: UploadCallback) {
        ReaderLogger.info(
            TAG,
            "start upload message"
        )
        // A new key is made on every call, so no two uploads share an AES key.
        val aesKey = createAesKey()
        val aesKeyEncrypt = RsaEncryptor.encrypt(
            aesKey.toByteArray(),
            config.publicKey,
            RSA_TRANSFORMATION
        )
        // If the key cannot be wrapped, the upload stops before any compression or encryption of
        // the message.
        if (aesKeyEncrypt == null) {
            callback.onFailure(EncryptErrorException("post->aesKeyEncrypt == null"))
            return
        }
        val zipAndEncrypt = encryptMessage(message, aesKey)
        if (zipAndEncrypt == null) {
            callback.onFailure(EncryptErrorException("post->zipAndEncrypt fail"))
            return
        }
        // The subclass builds the bean around the encrypted payload. The shared fields are
        // assigned after it returns, so any values the subclass put in them are overwritten.
        val requestBean = createRequestBean(zipAndEncrypt)
        requestBean.appId = config.appId
        requestBean.keyId = config.keyId
        requestBean.uuid = config.uuid
        requestBean.baseMd5 = userInfoMd5
        requestBean.aKey = aesKeyEncrypt
        requestBean.logTime = AppUtils.logTime()
        // The whole bean, including the wrapped key, is serialized to JSON and becomes the POST
        // body.
        val request = buildRequest(GsonUtils.obj2String(requestBean))
        if (request == null) {
            ReaderLogger.warn(TAG, "post -> request == null")
            callback.onFailure(ServerErrorException("post request == null"))
            return
        }
        // The call is asynchronous, so upload returns before any result. The outcome arrives later
        // through UploadResponseCallback.
        val call: Call? = client?.newCall(request)
        call?.enqueue(UploadResponseCallback(callback))
    }

    private fun encryptMessage(message: String, aesKey: String): String? {
        val message = GzipUtils.compress(message.toByteArray())
        // A null or zero-length compression result counts as an encryption failure, so the caller
        // gets EncryptErrorException.
        if (message == null || message.size == 0) {
            return null
        }
        return AesEncryptor.encrypt(message, aesKey, AES_TRANSFORMATION)
    }

    /**
     * 构建上传信息
     */
    abstract fun createRequestBean(message: String): RequestBean

    /**
     * 返回一个不需要用户登录的aes密钥锁
     */
    private fun createAesKey(): String {
        val random = SecureRandom()
        // 16 characters from a 62-character alphabet; the string's 16 bytes are the AES-128 key
        // material.
        return (1..16)
            .map { KEY_CHARS[random.nextInt(KEY_CHARS.length)] }
            .joinToString("")
    }

    /**
     * 构建请求
     */
    private fun buildRequest(message: String): Request? {
        // A URL that cannot be parsed yields null, and upload then reports ServerErrorException
        // without touching the network.
        val httpUrl = config.url.toHttpUrlOrNull()
        if (httpUrl != null) {
            val uuidMd5 = AppUtils.md5(config.uuid)
            // The request is tagged with the MD5 of the configured uuid under the reqid query
            // parameter.
            val url = httpUrl.newBuilder().addQueryParameter(REQ_ID, uuidMd5).build()
            val body: RequestBody = message.toRequestBody("application/json;charset=utf-8".toMediaTypeOrNull())
            return Request.Builder().url(url).post(body).build()
        }
        return null
    }

    private class UploadResponseCallback(private val callback: UploadCallback) : ResponseCallback<BaseResponseBean<Any?>?>() {
        override fun onError(e: Exception) {
            callback.onFailure(e)
        }

        /**
         * Only a non-null response with isSuccess counts as success. Any other non-null response
         * carries its status code and message into the exception, and a null response gets its own
         * message.
         */
        override fun onResult(response: BaseResponseBean<Any?>?) {
            if (response != null && response.isSuccess) {
                callback.onSuccess()
            } else if (response != null) {
                callback.onFailure(
                    ServerErrorException(
                        "request failed, code:" + response.getStatusCode()
                            .toString() + ", message:" + response.statusMessage
                    )
                )
            } else {
                callback.onFailure(ServerErrorException("response == null"))
            }
        }
    }

    companion object {
        private const val TAG: String = "Monitor.UploadClient"
        private const val REQ_ID: String = "reqid"
        private const val RSA_TRANSFORMATION: String = "RSA/None/PKCS1Padding"
        private const val AES_TRANSFORMATION: String = "AES/CBC/PKCS5Padding"
        private const val KEY_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    }
}
