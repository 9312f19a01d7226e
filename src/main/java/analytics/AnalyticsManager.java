/*
 * Static entry point for analytics, where every service shares one AnalyticsProvider instance
 * created with the class. getService builds each service class by reflection on first request,
 * passing that provider as the EventApi constructor argument, and caches the result. When creation
 * fails, it returns a shared NotFoundAnalyticsService instead. initialize and setUserProperty talk
 * to the provider directly.
 */
package analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.solviria.app.core.utils.ReflectionUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import analyticsapi.AnalyticsOptions;
import analyticsapi.AnalyticsProvider;
import analyticsapi.EventApi;
import app.log.ReaderLogger;
import analytics2.FirebaseAnalyticsTracker;

/**
 * 分析器管理器
 */
public class AnalyticsManager {
    private static final String TAG = "TMTAnalytics";

    private static final AnalyticsProvider impl = new FirebaseAnalyticsTracker();

    private static final Map<Class<? extends BaseAnalyticsService>, BaseAnalyticsService> services = new ConcurrentHashMap<>();

    private static final NotFoundAnalyticsService notFoundService = new NotFoundAnalyticsService(impl);

    public static <T extends BaseAnalyticsService> BaseAnalyticsService getService(
            Class<T> serviceClass) {
        BaseAnalyticsService service = services.get(serviceClass);

        if (service == null) {
            try {
                // Asks ReflectionUtils for an instance built through a constructor with one
                // EventApi parameter, which is the signature of BaseAnalyticsService's own
                // constructor.
                service = (BaseAnalyticsService) ReflectionUtils.newInstance(serviceClass,
                        new Class[]{EventApi.class}, new Object[]{impl});

                services.put(serviceClass, service);
            } catch (Exception e) {
                ReaderLogger.error(TAG, Log.getStackTraceString(e));
            }
        }

        // The fallback still forwards events to the provider, tagged with its own page name.
        if (service == null) {
            ReaderLogger.error(TAG, "getService : not found service with serviceClass=" + serviceClass);

            // 当找不到 service 时，返回这个 notFound service
            service = notFoundService;
        }

        return service;
    }

    public static <T extends BaseAnalyticsService> T getTypedService(Class<T> serviceClass) {
        // When creation failed, the fallback is returned here, and assigning it to a concrete
        // service type throws ClassCastException at the caller.
        return (T) getService(serviceClass);
    }

    public static void initialize(Context context, AnalyticsOptions options) {
        ReaderLogger.debug(TAG, "initialize context=" + context + ",options=" + options);

        impl.initialize(context, options);
    }

    public static void setUserProperty(String name, String value) {
        impl.setUserProperty(name, value);

        // Only the key readin_id with a non-empty value also sets the user id. For example,
        // ("readin_id", "42") sets both, while ("readin_id", "") sets only the property.
        if ("readin_id".equals(name) && !TextUtils.isEmpty(value)) {
            ReaderLogger.debug(TAG, "setUserProperty : user property key is AnalyticsCommonConstants.PARAM_USER_ID, also set userId");

            impl.setUserId(value);
        }
    }
}
