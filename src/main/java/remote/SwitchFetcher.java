package remote;

import network.ResponseCallback;

/**
 * SDK开关服务
 */
public interface SwitchFetcher {
    <T> void requestSwitch(String url, ResponseCallback<T> cb);
}
