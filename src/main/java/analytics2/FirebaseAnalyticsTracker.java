/*
 * Forwards analytics events, user properties and a user id to Firebase Analytics. initialize must
 * run first: it fetches the FirebaseAnalytics instance for the context and applies the options'
 * collection flag. Every other call checks that instance through checkInitialized, and if it is
 * still null the call logs a warning and does nothing.
 */
package analytics2;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

import app.log.ReaderLogger;

import analyticsapi.AnalyticsOptions;
import analyticsapi.AnalyticsProvider;

public class FirebaseAnalyticsTracker implements AnalyticsProvider {

  private FirebaseAnalytics firebaseAnalytics;

  private AnalyticsOptions options;

  @Override
  public void logEvent(String event, Map<String, Object> params) {

    if (!checkInitialized("logEvent")) {
      return;
    }

    // A null params map sends the event with a null bundle. Integer and Long values are sent as
    // decimal strings, so 42 becomes "42", and values of any other type are dropped from the
    // bundle.
    Bundle bundle = null;
    if (params != null) {
      bundle = new Bundle();
      for (Map.Entry<String, Object> entry : params.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        if (value instanceof Integer) {
          bundle.putString(key, value.toString());
        } else if (value instanceof Long) {
          bundle.putString(key, value.toString());
        } else if (value instanceof String) {
          bundle.putString(key, (String) value);
        }
      }
    }
    firebaseAnalytics.logEvent(event, bundle);
  }

  @Override
  public void setUserProperty(String key, String value) {
    if (!checkInitialized("setUserProperty")) {
      return;
    }
    firebaseAnalytics.setUserProperty(key, value);
  }

  @Override
  public void setUserId(String userId) {
    if (!checkInitialized("setUserId")) {
      return;
    }
    firebaseAnalytics.setUserId(userId);
  }

  @Override
  public void initialize(Context context, AnalyticsOptions options) {

    ReaderLogger.debug("AnalyticsByFirebase", "initialize : options=" + options);

    this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    firebaseAnalytics.setAnalyticsCollectionEnabled(options.isCollectionEnabled());

    this.options = options;
  }

  private boolean checkInitialized(String methodName) {
    boolean ready = firebaseAnalytics != null;
    if (!ready) {
      ReaderLogger.warn("AnalyticsByFirebase",
          "initialize first before invoke " + methodName + " method");
    }
    return ready;
  }
}
