/*
 * Sends one base-info record as a JSON POST that uses both RSA and AES encryption. sendBaseInfo
 * makes a random 16-character AES key, encrypts it with the RSA public key from the request param,
 * and encrypts the content with that AES key. It then wraps both, with the ids and fingerprint, in
 * a BaseInfoPayload and enqueues it on the shared HTTP client. Each failed step logs and returns
 * without throwing, and a network error is retried once.
 */
package com.evtanix.android.monitor.baseinfo

import com.evtanix.android.monitor.uploads.client.bean.BaseInfoPayload
import com.evtanix.android.monitor.uploads.client.bean.BaseResponseBean
import com.evtanix.android.monitor.uploads.client.bean.RequestBean
import utils.AppUtils
import utils.GsonUtils
import com.evtanix.android.monitor.utils.MonitorLog
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import crypto.AesEncryptor
import crypto.RsaEncryptor
import app.monitor.http.HttpClientProvider
import network.ResponseCallback
import monitor.HXMonitorUrlManager
import java.security.SecureRandom

internal class BaseInfoUploadRequest(private val requestParam: UploadRequestParam) {

    /**
     * The client is fetched from the provider on first use, which is the first enqueue.
     */
    private val client: OkHttpClient by lazy { HttpClientProvider.httpClient() }

    private fun buildRequest(json: String): Request? {
        // An upload URL that does not parse gives a null request, so sendBaseInfo logs and stops.
        val url = HXMonitorUrlManager.getInstance().uploadUrl.toHttpUrlOrNull()
        return url?.let {
            // The reqid query parameter carries the MD5 of the uuid rather than the raw uuid.
            val httpUrl = it.newBuilder()
                .addQueryParameter("reqid", AppUtils.md5(requestParam.uuid))
                .build()
            Request.Builder().url(httpUrl)
                .post(json.toRequestBody("application/json;charset=utf-8".toMediaTypeOrNull()))
                .build()
        }
    }

    private fun createPayload(baseInfo: String): BaseInfoPayload {
        val payload = BaseInfoPayload()
        payload.setContent(baseInfo)
        payload.appId = requestParam.appId
        payload.uuid = requestParam.uuid
        payload.keyId = requestParam.keyId
        payload.baseMd5 = requestParam.baseMd5
        return payload
    }

    /**
     * The first call passes retry true, and onError sends the same Request again with false, so
     * there are at most two attempts. A response that is not successful is only logged and is not
     * retried.
     */
    private fun enqueueRequest(request: Request, retry: Boolean) {
        client.newCall(request).enqueue(object : ResponseCallback<BaseResponseBean<Any>>() {
            override fun onError(e: Exception) {
                MonitorLog.e(TAG, "enqueue->e" + e?.message)
                if (retry) {
                    enqueueRequest(request, false)
                }
            }

            override fun onResult(response: BaseResponseBean<Any>) {
                if (response?.isSuccess == true) {
                    MonitorLog.i(TAG, "enqueue->onSuccess")
                } else {
                    MonitorLog.e(
                        TAG, "enqueue->fail, code:" + response?.statusCode + ", msg:" + response
                            ?.statusMessage
                    )
                }
            }
        })
    }

    /**
     * Draws 16 characters from the 62-character alphabet with SecureRandom; because all characters
     * are ASCII, the key becomes exactly 16 bytes.
     */
    private fun createAesKey(): String {
        val random = SecureRandom()
        return (1..16)
            .map { KEY_CHARS[random.nextInt(KEY_CHARS.length)] }
            .joinToString("")
    }

    fun sendBaseInfo() {
        MonitorLog.i(TAG, "start send base info")
        val aesKey = createAesKey()
        val aesKeyEncrypt = RsaEncryptor.encrypt(
            aesKey.toByteArray(), requestParam.publicKey,
            "RSA/None/PKCS1Padding"
        )
        // The encryptors signal failure by returning null, and either null ends the send with
        // nothing queued.
        if (aesKeyEncrypt == null) {
            MonitorLog.e(TAG, "request->aesKeyEncrypt == null")
            return
        }
        val requestContent =
            AesEncryptor.encrypt(requestParam.content?.toByteArray(), aesKey, "AES/CBC/PKCS5Padding")
        if (requestContent == null) {
            MonitorLog.e(TAG, "request->aes encrypt error,base64 == null")
            return
        }
        // aKey carries the RSA-encrypted AES key so the receiver can decrypt the content, and
        // logTime is stamped when the payload is built.
        val param = createPayload(requestContent).apply {
            aKey = aesKeyEncrypt
            logTime = AppUtils.logTime()
        }
        val json = GsonUtils.obj2String(param)
        val request = buildRequest(json)
        if (request == null) {
            MonitorLog.e(TAG, "request->create request == null")
        } else {
            enqueueRequest(request, true)
        }
    }

    companion object {

        private const val TAG = "Monitor.BaseInfo"

        private const val KEY_CHARS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    }
}
