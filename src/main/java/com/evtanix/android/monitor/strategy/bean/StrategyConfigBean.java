/*
 * Holds one module's server settings: sampling rate, aggregation interval and count, and gather
 * interval. The interval getters scale the stored seconds by MILLION, and isOpenByRandom decides
 * whether sampling lets this module run.
 */
package com.evtanix.android.monitor.strategy.bean;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import util.RandomUtils;

/**
 * 服务端配置的具体细节
 */
@Keep
public class StrategyConfigBean {
    protected static final int MILLION = 1000;
    /// 采样率
    @SerializedName("sampling_rate")
    private int samplingRate = MILLION;
    /// 聚合时间间隔：s
    @SerializedName("aggre_time")
    private int aggregatorInterval;
    /// 聚合数
    @SerializedName("aggre_count")
    private int aggregatorThreshold;
    /// 监控事件采集间隔：s
    @SerializedName("interval")
    private int gatherInterval;

    /**
     * Scales the stored seconds by MILLION, e.g. aggre_time 30 returns 30000. gatherInterval is
     * scaled the same way below.
     */
    public int getAggregatorInterval() {
        return aggregatorInterval * MILLION;
    }

    public int getAggregatorThreshold() {
        return aggregatorThreshold;
    }

    public int getGatherInterval() {
        return gatherInterval * MILLION;
    }

    /**
     * A rate at or above MILLION, or at or below zero, always opens. Otherwise the result of
     * RandomUtils.nextRate is compared against it, e.g. rate 300 opens only when that result is
     * 300 or less.
     */
    public boolean isOpenByRandom() {
        // 服务端参数异常 || 采样率阈值拦截
        return samplingRate >= MILLION
                || samplingRate <= 0
                || RandomUtils.nextRate() <= samplingRate;
    }
}
