package app.codec;

/** The SDK's clock, in milliseconds. */
public interface TimeSource {
    /**
     * Values are milliseconds; nothing here fixes the epoch they count from.
     */
    long getCurrentTime();
}
