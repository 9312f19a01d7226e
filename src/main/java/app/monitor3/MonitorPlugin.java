/*
 * Collects pushed messages in an Aggregator and uploads the aggregated entries as log messages.
 * The aggregator exists only between onInit and onRelease, and pushMessage ignores calls outside
 * that window. A flush runs after a push when the count passes the configured maximum or the
 * configured interval has elapsed. A flush also runs when the plugin state changes to not valid.
 * Each flush hands every collected entry to the upload service and then records the flush time.
 */
package app.monitor3;

import com.evtanix.android.monitor.aggregator.AggregationParam;
import com.evtanix.android.monitor.strategy.bean.StrategyConfigListBean;
import com.evtanix.android.monitor.uploads.buffer.message.MonitorMappedLogMessage;

import aggregation.Aggregator;

import app.logging.zip.LogItem;

import com.evtanix.android.monitor.utils.MonitorLog;

import monitor.plugin.Plugin;
import com.evtanix.android.monitor.customize.stragety.EventStrategy;

import upload.UploadManager;
import com.evtanix.android.monitor.uploads.service.UploadService;

/**
 * Monitor 插件实现。
 */
public class MonitorPlugin extends Plugin {

    private PluginConfig config;
    private Aggregator aggregator;
    /**
     * Starts at 0, so on the first pushMessage the elapsed time is far above the interval and a
     * flush happens at once.
     */
    private long lastFlushTime;

    public MonitorPlugin(PluginConfig config) {
        this.config = config;
    }

    @Override
    public String getModuleName() {
        return "main";
    }

    @Override
    public EventStrategy createMonitor(int eventMonId, StrategyConfigListBean strategyConfigListBean, boolean isSampled) {
        return null;
    }

    @Override
    public void onInit() {
        // The aggregator is created here rather than in the constructor, so pushMessage does
        // nothing until onInit has run.
        aggregator = new Aggregator(null);
    }

    @Override
    public void onStop() {
        MonitorLog.debug("Monitor.Supervisor", "supervisor stop!");
    }

    @Override
    public void onStateChanged(boolean validate) {
        // A valid state leaves the buffered entries alone; only a change to not valid forces a
        // flush.
        if (validate) {
            return;
        }
        flushAggregated();
    }

    @Override
    public void onRelease() {
        MonitorLog.debug("Monitor.Supervisor", "supervisor destroy!");
        // Clearing the field makes later pushMessage and flush calls return early.
        aggregator = null;
    }

    public void pushMessage(String description, int messageType) {
        if (aggregator == null) {
            return;
        }
        MonitorLog.debug("Monitor.Supervisor", "pushMessage:message=%s, value=%d", description, messageType);
        aggregator.add(description, messageType);
        flushIfNeeded();
    }

    private void flushIfNeeded() {
        // With the defaults, a flush happens once the aggregator reports a count above 100, or
        // once more than 600000 ms have passed since the last flush.
        if (aggregator.getCount() > config.getMaxCount() || System.currentTimeMillis() - lastFlushTime > config.getIntervalMillis()) {
            flushAggregated();
        }
    }

    private void flushAggregated() {
        if (aggregator == null) {
            return;
        }
        try {
            UploadService<LogItem> uploadService = UploadManager.INSTANCE.getUploadService();
            // With no upload service, the entries stay in the aggregator and lastFlushTime is
            // unchanged, so the next push tries again.
            if (uploadService == null) {
                return;
            }
            for (AggregationParam item : aggregator.collectAndReset()) {
                uploadService.addLog(MonitorMappedLogMessage.Companion.fromParam(item));
            }
            // The time is recorded only after every entry is queued; if an exception is thrown
            // partway through, the time is not updated.
            lastFlushTime = System.currentTimeMillis();
        } catch (Exception e) {
            MonitorLog.logError("Monitor.Supervisor", e, e.getMessage());
        }
    }

}
