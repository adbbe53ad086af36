// Stands for the BuildConfig class the Android build would generate.
package generated;

public final class BuildConfig {
    public static final boolean DEBUG_MODE = true;
}
