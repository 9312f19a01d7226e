package com.zenvivo.android.b2c.logger.lognetcore.net;

/** A log upload that got no usable HTTP answer (status below 200). */
public class NetErrorException extends RuntimeException {
    public NetErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
