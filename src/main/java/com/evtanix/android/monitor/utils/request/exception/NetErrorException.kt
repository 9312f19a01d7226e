package com.evtanix.android.monitor.utils.request.exception

/** A network failure of an upload (no connection, I/O error); the upload task retries these. */
class NetErrorException(message: String?, cause: Throwable? = null) : Exception(message, cause)
