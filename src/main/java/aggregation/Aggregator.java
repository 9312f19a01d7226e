package aggregation;

import com.evtanix.android.monitor.aggregator.AggregationParam;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sums monitor events by name until they are collected: each name gets one AggregationParam
 * (count and sum of its values; with histogram buckets, also a histogram of the values).
 */
public class Aggregator {

    private final int[] buckets;
    private final Map<String, AggregationParam> params = new LinkedHashMap<>();
    private int count;

    /** @param buckets histogram bucket bounds, or null for count and sum only */
    public Aggregator(int[] buckets) {
        this.buckets = buckets;
    }

    public synchronized void add(String name, int value) {
        AggregationParam param = params.get(name);
        if (param == null) {
            param = new AggregationParam(buckets == null ? 0 : 1);
            param.setName(name);
            if (buckets != null) {
                param.init(buckets);
            }
            params.put(name, param);
        }
        param.add(value);
        count++;
    }

    /** Events added since the last collectAndReset. */
    public synchronized int getCount() {
        return count;
    }

    public synchronized List<AggregationParam> collectAndReset() {
        List<AggregationParam> collected = new ArrayList<>(params.values());
        params.clear();
        count = 0;
        return collected;
    }
}
