/*
 * Carries app and device identity strings that Gson writes and reads under the short keys in the
 * SerializedName annotations, such as app_id, s_ver and d_model. Getters return the stored values
 * as they are. Each setter returns the same instance, so all fields can be filled in one chained
 * expression.
 */
package com.evtanix.android.monitor.baseinfo.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * 基础信息聚合对象
 */
@Keep
public class BaseInfoBean {
    /// app id
    @SerializedName("app_id")
    private String appId;
    /// 监控平台SDK版本号
    @SerializedName("s_ver")
    private String sdkVersion;
    /// 用户的 App 版本号
    @SerializedName("a_ver_app")
    private String appVersion;
    /// 用户的 App 的 bundleId
    @SerializedName("a_bundle_id")
    private String packageName;
    /// 手机类型（machine）
    @SerializedName("d_model")
    private String deviceModel;
    /// 操作系统
    @SerializedName("d_os")
    private String deviceOS;
    /// 操作系统版本
    @SerializedName("d_ver")
    private String deviceVersion;

    /**
     * No defaults are applied, so any field that was never set or was absent from the JSON comes
     * back null.
     */
    public String getAppId() {
        return appId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceOS() {
        return deviceOS;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Returning this lets calls chain, e.g. new BaseInfoBean().setAppId(id).setSdkVersion(v).
     * Every setter below follows the same pattern.
     */
    public BaseInfoBean setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public BaseInfoBean setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        return this;
    }

    public BaseInfoBean setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
        return this;
    }

    public BaseInfoBean setDeviceOS(String deviceOS) {
        this.deviceOS = deviceOS;
        return this;
    }

    public BaseInfoBean setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
        return this;
    }

    public BaseInfoBean setPackageName(String packageName) {
        this.packageName = packageName;
        return this;
    }

    public BaseInfoBean setSdkVersion(String sdkVersion) {
        this.sdkVersion = sdkVersion;
        return this;
    }
}
