package com.solviria.feature.valnetro.impl.data.datasource.local.recorder

/**
 * 录音异常
 *
 * @param message 异常信息
 * @property errorCode 错误码（可选）
 */
class AudioRecorderException(
    message: String,
    val errorCode: Int = -1
) : Exception(message)
