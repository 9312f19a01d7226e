package analyticsapi;

import java.util.Map;

/** Sends one analytics event; BaseAnalyticsService and the trackers implement it. */
public interface EventApi {
    void logEvent(String name, Map<String, Object> parameters);
}
