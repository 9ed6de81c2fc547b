package app.codec;

/**
 * What the SDK keeps about the device and itself (MobileKeyStore): the device's make and
 * capabilities, and values stored in its preferences.
 */
public interface PreferencesStore extends DeviceInfo2, TimeSource {
    String getManufacturer();

    String getModel();

    String getSimOperator();

    boolean hasHceFeature();

    void initIfSupported();

    void saveString(String value);

    void setStoredAlias(String value);

    String getStoredAliasValue();

    void setEnabledFlag(boolean enabled);

    boolean getEnabledFlag();

    long getStoredTime();

    void setStoredString(String value);

    String getStoredDeviceName();

    String getStoredString();

    String getPlatformId();

    String getOsVersion();

    String getStoredSecret();

    String getAppVersionName();

    boolean isNfcEnabled();

    boolean isKeyStoreAvailable();

    boolean isHceServiceEnabled();

    boolean supportsBle();
}
