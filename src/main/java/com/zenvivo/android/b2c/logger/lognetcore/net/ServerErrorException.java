package com.zenvivo.android.b2c.logger.lognetcore.net;

/** A log upload the server answered but did not accept (non-200 status or status_code != 0). */
public class ServerErrorException extends RuntimeException {
    public ServerErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
