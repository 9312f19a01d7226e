/*
 * Checked exception that either carries an integer error code with a reason text, or wraps another
 * throwable under the code -1.
 */
package com.solviria.mid.elk;

/**
 * elk统一错误
 */
public class CommonException extends Exception {

    private int error;
    private String errorReason;
    private Throwable cause;

    /**
     * Nothing is passed to Exception here, so getMessage and getCause stay null, and the reason
     * can only be read through getErrorReason.
     */
    public CommonException(int error, String errorReason) {
        this.error = error;
        this.errorReason = errorReason;
    }

    public CommonException(Throwable cause) {
        super(cause);
        // errorReason stays null on this path. The -1 code can be replaced later through setError.
        this.error = -1;
        this.cause = cause;
    }

    public int getError() {
        return error;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public void setError(int error) {
        this.error = error;
    }

    @Override
    public String toString() {
        return "CommonException{" +
                "error=" + error +
                ", errorReason='" + errorReason + '\'' +
                ", cause='" + cause + '\'' +
                '}';
    }

}
