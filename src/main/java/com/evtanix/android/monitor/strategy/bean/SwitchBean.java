/*
 * Holds three integer switches sent by the server, the main, gather and upload switches, read from
 * the switch, gather_switch and up_switch JSON keys, with getters and plain setters for each.
 */
package com.evtanix.android.monitor.strategy.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * 开关配置
 */
@Keep
public class SwitchBean {
    /**
     * All three defaults are 0, so a switch missing from the JSON keeps 0 when Gson builds the
     * object through its no-argument constructor.
     */
    private static final int DEFAULT_SWITCH = 0;
    private static final int DEFAULT_GATHER_SWITCH = 0;
    private static final int DEFAULT_UP_SWITCH = 0;

    /// 服务端配置总开关
    @SerializedName("switch")
    private int mainSwitch = DEFAULT_SWITCH;
    /// 采集开关
    @SerializedName("gather_switch")
    private int gatherSwitch = DEFAULT_GATHER_SWITCH;
    /// 上报开关
    @SerializedName("up_switch")
    private int upSwitch = DEFAULT_UP_SWITCH;

    public int getGatherSwitch() {
        return gatherSwitch;
    }

    public int getMainSwitch() {
        return mainSwitch;
    }

    public int getUpSwitch() {
        return upSwitch;
    }

    public void setGatherSwitch(int gatherSwitch) {
        this.gatherSwitch = gatherSwitch;
    }

    public void setMainSwitch(int mainSwitch) {
        this.mainSwitch = mainSwitch;
    }

    public void setUpSwitch(int upSwitch) {
        this.upSwitch = upSwitch;
    }
}
