/*
 * Serves as a CallbackSource that hands out a file-based log cache factory, and exposes device,
 * app, user and session details as read-only strings.
 */
package config;

import app.logging.export.CallbackSource;
import app.logging.zip.LogCacheFactory;
import filecache.FileCacheFactory;

public class AppInfo implements CallbackSource {

    /**
     * Each call builds a new FileCacheFactory rather than returning a shared one, so two calls
     * never return the same object.
     */
    @Override
    public LogCacheFactory getCallback() {
        return new FileCacheFactory();
    }

    /**
     * Outside code can only read these fields: there are getters but no setters or constructor
     * arguments.
     */
    private String language;
    private String appVersion;
    private String deviceModel;
    private String osVersion;
    private String region;
    private String channel;
    private String appSecret;
    private String appKey;
    private String userId;
    private String token;
    private String sessionId;

    public String getDeviceModel() { return this.deviceModel; }
    public String getRegion() { return this.region; }
    public String getUserId() { return this.userId; }
    public String getToken() { return this.token; }
    public String getSessionId() { return this.sessionId; }
    public String getLanguage() { return this.language; }
    public String getAppKey() { return this.appKey; }
    public String getAppVersion() { return this.appVersion; }
    public String getChannel() { return this.channel; }
    public String getAppSecret() { return this.appSecret; }
    public String getOsVersion() { return this.osVersion; }
}
