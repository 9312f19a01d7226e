package com.evtanix.android.monitor.uploads.client.bean;

import androidx.annotation.Keep;
import com.google.gson.annotations.SerializedName;

/**
 * Reply of the monitor upload server: a status code (200 is success), its message, and data.
 */
@Keep
public class BaseResponseBean<T> {

    @SerializedName("status_code")
    private int statusCode;

    @SerializedName("status_message")
    private String statusMessage;

    @SerializedName("data")
    private T data;

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public T getData() {
        return data;
    }

    public boolean isSuccess() {
        return statusCode == 200;
    }
}
