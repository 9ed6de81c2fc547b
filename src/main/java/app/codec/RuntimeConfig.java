package app.codec;

/**
 * Whether the device's HCE support was found (MobileKeyStore switches it on once).
 */
public final class RuntimeConfig {
    /**
     * Starts false, and this class only ever sets it to true.
     */
    public static boolean FLAG_ENABLED;

    private RuntimeConfig() {
    }

    public static void enable() {
        FLAG_ENABLED = true;
    }
}
