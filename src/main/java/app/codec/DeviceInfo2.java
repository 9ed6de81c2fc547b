package app.codec;

/**
 * The values the endpoint transactions keep per endpoint (the time of the last sync under its
 * SEOS id), and the id this device goes by at the endpoint server.
 */
public interface DeviceInfo2 {
    /**
     * Stored per key; the endpoint code passes a SEOS id as the key.
     */
    long getStoredLong(String baseKey);

    void setStoredLong(String baseKey, long value);

    /**
     * Null when this device has no id yet.
     */
    String getStoredAlias();

    /** Makes a new id for this device, which getStoredAlias answers from then on. */
    String generateAndStoreUuid();
}
