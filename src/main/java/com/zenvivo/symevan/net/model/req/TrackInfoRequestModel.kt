/*
 * Upload envelope for the message text in msgEncrypt, with token, producer, queue, signature and
 * send time.
 */
package com.zenvivo.symevan.net.model.req

import com.google.gson.annotations.SerializedName

/**
 * Token, produceId and sign may be null; the codec_type key defaults to "gzip".
 */
data class TrackInfoRequestModel(
    @SerializedName("msg_encrypt")
    val msgEncrypt: String,
    val token: String?,
    @SerializedName("produce_id")
    val produceId: String?,
    @SerializedName("queue_id")
    val queueId: Int,
    val sign: String?,
    @SerializedName("send_time")
    val sendTime: Long,
    @SerializedName("codec_type")
    val type: String = "gzip"
)
