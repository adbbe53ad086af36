package analytics;

import com.google.firebase.analytics.FirebaseAnalytics;

import firebase.AnalyticsConfig;

/**
 * Creates the analytics client that the activity logs its events to.
 */
public final class AnalyticsProvider {

    private AnalyticsProvider() {
    }

    public static FirebaseAnalytics create(AnalyticsConfig config) {
        return new FirebaseAnalytics();
    }
}
