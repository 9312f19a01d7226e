/*
 * Fallback service returned when a requested service cannot be built; its events carry page_name
 * NotFoundAnalyticsService.
 */
package analytics;

import analyticsapi.EventApi;

public class NotFoundAnalyticsService extends BaseAnalyticsService {
    public NotFoundAnalyticsService(EventApi analytics) {
        super(analytics);
    }

    @Override
    protected String getPageName() {
        return "NotFoundAnalyticsService";
    }
}
