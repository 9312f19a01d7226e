package analyticsapi;

import android.content.Context;

/** The analytics back end AnalyticsManager hands on to (FirebaseAnalyticsTracker). */
public interface AnalyticsProvider extends EventApi {
    void setUserProperty(String key, String value);

    void setUserId(String userId);

    void initialize(Context context, AnalyticsOptions options);
}
