package com.evtanix.android.monitor.utils.request.exception

/** The upload server refused the request or answered with an error status. */
class ServerErrorException(message: String) : Exception(message)
