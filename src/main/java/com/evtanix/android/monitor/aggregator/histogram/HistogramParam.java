/*
 * Holds histogram bounds and per-range tallies. bucket lists the bounds, and counts holds
 * bucket.length + 1 tallies, the last one for values at or above the final bound. add finds a
 * value's slot with findRightIndex and increments it.
 */
package com.evtanix.android.monitor.aggregator.histogram;

import androidx.annotation.Keep;

import java.util.Arrays;

import com.evtanix.android.monitor.utils.MonitorLog;

/**
 * 直方图相关Bean对象
 */
@Keep
public class HistogramParam {

    private static final String TAG = "Monitor.HistogramParam";

    /**
     * 区间范围
     */
    private int[] bucket;

    /**
     * 每个区间对应的数量
     */
    private int[] counts;

    /**
     * Scans linearly for the first bound greater than target. With bucket {10, 20}, 5 gives 0, 10
     * gives 1 and 25 gives 2, so each range includes its left bound.
     */
    private int findRightIndex(int target) {
        for (int index = 0; index < bucket.length; index++) {
            if (bucket[index] > target) {
                return index;
            }
        }
        return bucket.length;
    }

    /**
     * When bucket is empty or counts does not match its size, the value is logged and dropped
     * instead of throwing, which keeps the index below in range.
     */
    public void add(int value) {
        if (bucket == null || bucket.length == 0) {
            MonitorLog.log(TAG, "add->bucket == null || bucket.length == 0");
            return;
        }
        if (counts == null || counts.length != bucket.length + 1) {
            MonitorLog.log(TAG, "add->counts == null || counts.length error");
            return;
        }
        int index = findRightIndex(value);
        counts[index]++;
    }

    public HistogramParam copy() {
        HistogramParam histogramParam = new HistogramParam();
        histogramParam.setCounts(counts);
        histogramParam.setBucket(bucket);
        return histogramParam;
    }

    public int[] getBucket() {
        return bucket;
    }

    public int[] getCounts() {
        return counts;
    }

    public void setBucket(int[] bucket) {
        this.bucket = bucket;
    }

    public void setCounts(int[] counts) {
        this.counts = counts;
    }

    @Override
    public String toString() {
        return "HistogramParam{" +
                "bucket=" + Arrays.toString(bucket) +
                ", counts=" + Arrays.toString(counts) +
                '}';
    }
}
