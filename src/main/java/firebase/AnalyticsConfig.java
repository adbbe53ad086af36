package firebase;

/**
 * Settings for the analytics client.
 */
public final class AnalyticsConfig {

    public static final AnalyticsConfig DEFAULT = new AnalyticsConfig();

    private AnalyticsConfig() {
    }
}
