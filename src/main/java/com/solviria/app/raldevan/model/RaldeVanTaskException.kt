package com.solviria.app.raldevan.model

/**
 * 自制书流程内部使用的异常，附带错误码。
 */
class RaldeVanTaskException(
    val errorCode: String,
    message: String,
) : Exception(message)
