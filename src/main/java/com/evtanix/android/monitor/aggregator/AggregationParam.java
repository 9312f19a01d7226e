/*
 * Accumulates samples for one aggregated event: each add raises count and sum, and for type 1 with
 * a histogram set up by init it also tallies a bucket. reset clears these for the next round. copy
 * returns a separate param whose label map is a new HashMap, and extObj is serialized under the
 * key label.
 */
package com.evtanix.android.monitor.aggregator;

import androidx.annotation.Keep;

import com.evtanix.android.monitor.aggregator.histogram.HistogramParam;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.annotations.SerializedName;

/**
 * 聚合 Param 对象
 */
@Keep
public class AggregationParam {
    /// 聚合的事件类型
    private String name;
    /// 聚合类型
    protected int type;
    /// 次数
    protected int count;
    /// 额外对象
    @SerializedName("label")
    private Map<String, String> extObj;
    /// 和
    private int sum;
    // 直方图
    private HistogramParam histogram;

    public AggregationParam(int type) {
        this.type = type;
    }

    /**
     * Count and sum grow on every call. The histogram is fed only after init has run and only when
     * type is 1, so other types keep no distribution.
     */
    public void add(int value) {
        ++count;
        sum += value;
        if (histogram != null && type == 1) {
            histogram.add(value);
        }
    }

    /**
     * The copy gets the same type, and its fields are set through setters; a label map or
     * histogram that is null here stays null in the copy.
     */
    public AggregationParam copy() {
        AggregationParam param = new AggregationParam(this.type);
        param.setCount(this.count);
        if (extObj != null) {
            param.setExtObj(new HashMap<>(this.extObj));
        }
        param.setSum(this.sum);
        param.setName(this.name);
        if (histogram != null) {
            param.histogram = this.histogram.copy();
        }
        return param;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    /**
     * Must run before add for the histogram to fill. counts gets one slot more than bucket, e.g.
     * bucket {10, 20} gives three counts: below 10, 10 to 19, and 20 and up.
     */
    public void init(int[] bucket) {
        histogram = new HistogramParam();
        histogram.setBucket(bucket);
        histogram.setCounts(new int[bucket.length + 1]);
    }

    /**
     * Name, type, labels and bucket bounds are kept. For type 1 the counts array is replaced by a
     * fresh one sized from the bucket, not zeroed in place.
     */
    public void reset() {
        count = 0;
        sum = 0;
        if (histogram != null && type == 1) {
            int bucketLength = histogram.getBucket().length;
            histogram.setCounts(new int[bucketLength + 1]);
        }
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setExtObj(Map<String, String> extObj) {
        this.extObj = extObj;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSum(int sum) {
        this.sum = sum;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "AggregationParam{" +
                "name='" + name + '\'' +
                ", type=" + type +
                ", count=" + count +
                ", extObj=" + extObj +
                ", sum=" + sum +
                ", histogram=" + histogram +
                '}';
    }
}
