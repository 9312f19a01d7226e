package com.evtanix.android.monitor.utils.request.exception

/** An upload payload (its key or its content) could not be encrypted. */
class EncryptErrorException(message: String) : Exception(message)
