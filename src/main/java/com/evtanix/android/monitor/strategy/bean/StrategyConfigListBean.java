package com.evtanix.android.monitor.strategy.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** One module's entry of the monitor strategy: the module name and its config (JSON text). */
@Keep
public class StrategyConfigListBean {
    @SerializedName("module")
    private String module;
    @SerializedName("config")
    private String config;

    public String getModule() { return module; }
    public String getConfig() { return config; }
    public void setModule(String module) { this.module = module; }
    public void setConfig(String config) { this.config = config; }
}
