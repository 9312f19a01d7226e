package model;

/**
 * An error of the speech SDK: a negative client code (for example -2106 timeout, -2305 server
 * error) and its message.
 */
public class ErrorBean {
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return "ErrorBean{code=" + code + ", message=" + message + "}";
    }
}
