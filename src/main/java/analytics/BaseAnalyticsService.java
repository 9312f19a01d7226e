/*
 * Base for page-scoped analytics services, each forwarding events to the EventApi given at
 * construction with a page_name parameter taken from the subclass.
 */
package analytics;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import analyticsapi.EventApi;
import app.log.ReaderLogger;

/**
 * 分析器服务的基类
 */
public abstract class BaseAnalyticsService implements EventApi {
    /**
     * Holds the runtime subclass's simple name, used as the log tag.
     */
    protected final String tag = getClass().getSimpleName();

    private final EventApi analytics;

    public BaseAnalyticsService(EventApi analytics) {
        this.analytics = analytics;
    }

    protected abstract String getPageName();

    /**
     * Copies into a new map, so the caller's map is not changed. Null input yields a map with only
     * page_name, and an empty page name adds nothing. For example, {id=7} with page home becomes
     * {id=7, page_name=home}, and a caller's own page_name is overwritten.
     */
    private Map<String, Object> withPageName(Map<String, Object> parameters) {
        Map<String, Object> withName = new HashMap<>();

        if (parameters != null) {
            withName.putAll(parameters);
        }

        String pageName = getPageName();
        if (!TextUtils.isEmpty(pageName)) {
            withName.put("page_name", pageName);
        }

        return withName;
    }

    @Override
    public void logEvent(String name, Map<String, Object> parameters) {
        ReaderLogger.debug(tag, "logEvent name=" + name + ",parameters=" + parameters);

        analytics.logEvent(name, withPageName(parameters));
    }

    public void logEventName(String name) {
        ReaderLogger.debug(tag, "logEvent name=" + name);

        // Sends an event whose only parameter is page_name, if the page name is non-empty.
        analytics.logEvent(name, withPageName(null));
    }
}
