/*
 * Fetches a remote switch strategy over HTTP. The constructor stores four identifiers and takes
 * the OkHttpClient from HttpClientProvider. requestSwitch passes the strategy URL through
 * buildUrl, which appends those identifiers as query parameters, then queues a GET request whose
 * result goes to the caller's callback. If the URL cannot be parsed, buildUrl logs an error and
 * requestSwitch returns, so the callback is not invoked for that request.
 */
package remote;

import app.monitor.http.HttpClientProvider;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.evtanix.android.monitor.utils.MonitorLog;

import network.ResponseCallback;

/**
 * 远程SDK开关服务
 */
public class RemoteSwitchFetcher implements SwitchFetcher {
    private String appId;
    private String appVersion;
    private String sdkVersion;
    private String deviceUuid;

    private OkHttpClient client;

    public RemoteSwitchFetcher(String appId,
                               String appVersion,
                               String sdkVersion,
                               String deviceUuid) {
        this.appId = appId;
        this.appVersion = appVersion;
        this.sdkVersion = sdkVersion;
        this.deviceUuid = deviceUuid;
        this.client = HttpClientProvider.httpClient();
    }

    /**
     * Returns null when HttpUrl.parse rejects the string. Otherwise it adds app_id, a_ver_app,
     * s_ver and d_uuid to any query the URL already has.
     */
    private HttpUrl buildUrl(String strategyUrl) {
        final HttpUrl httpUrl = HttpUrl.parse(strategyUrl);
        if (httpUrl == null) {
            MonitorLog.error("Monitor.Strategy", "buildUrl->httpUrl == null");
            return null;
        }

        return httpUrl
                .newBuilder()
                .addQueryParameter("app_id", appId)
                .addQueryParameter("a_ver_app", appVersion)
                .addQueryParameter("s_ver", sdkVersion)
                .addQueryParameter("d_uuid", deviceUuid)
                .build();
    }

    /**
     * 请求开关策略
     *
     * @param strategyUrl 开关策略请求地址
     * @param cb          回调函数
     */
    @Override
    public <T> void requestSwitch(String strategyUrl, ResponseCallback<T> cb) {
        MonitorLog.debug("Monitor.Strategy", "request remote switch");
        final HttpUrl httpUrl = buildUrl(strategyUrl);
        if (httpUrl == null) {
            return;
        }

        Request req = new Request.Builder()
                .url(httpUrl)
                .get()
                .build();

        final Call call = client.newCall(req);
        // enqueue runs the call asynchronously, so cb is passed to OkHttp as its Callback and
        // receives the response or failure on OkHttp's thread.
        call.enqueue(cb);
    }
}
