/*
 * Reports which door-opening modes this device can use by combining local BLE and NFC hardware
 * support with a statistics object that says which modes are verified. The statistics come either
 * from a fixed default (`create`) or from a JSON body fetched by an HTTP GET (`createFromUrl`,
 * with `createDefault` supplying a client and base URL). Each instance is immutable after
 * construction. Every BLE query goes through `verifiedBleOpeningTypes`, which filters all
 * `OpeningType` constants against the statistics, and returns nothing when BLE is unsupported.
 */
package app.codec;

import android.content.Context;
import android.os.Build;

import com.assaabloy.mobilekeys.api.DeviceEligibility;
import com.assaabloy.mobilekeys.api.DeviceEligibilityException;
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;
import com.assaabloy.mobilekeys.api.internal.statistics.ThunderhoofStatistics;

import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class DeviceEligibilityImpl implements DeviceEligibility {
    private static final String DECODED_TEXT = StringDecryptor.decryptAlt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed96), (char) (SplitMix64Source.nextLong() ^ 0x286f93b4));
    /**
     * Shared fallback for `create`: an empty statistics map with NORMAL RSSI sensitivity, so no
     * opening type is reported as verified unless the statistics class treats an empty map
     * otherwise.
     */
    private static final ThunderhoofStatistics DEFAULT_STATISTICS;
    /**
     * Passed as all three `ApiClient` arguments in `createDefault`, so each of those limits is one
     * second.
     */
    private static final int TIMEOUT_MS = 1000;
    /**
     * Hardware support is read once in a factory, so later checks never re-query the device.
     */
    private final boolean bleSupported;
    private final boolean nfcSupported;
    private final ThunderhoofStatistics statistics;

    static {
        ThunderhoofStatistics thunderhoofStatistics = new ThunderhoofStatistics(Collections.emptyMap(), RssiSensitivity.NORMAL.name());
        DEFAULT_STATISTICS = thunderhoofStatistics;
    }

    private DeviceEligibilityImpl(ThunderhoofStatistics statistics, boolean bleSupported, boolean nfcSupported) {
        this.statistics = statistics;
        this.bleSupported = bleSupported;
        this.nfcSupported = nfcSupported;
    }

    /**
     * Builds the path suffix that identifies the device: manufacturer, model and OS release, then
     * a fixed trailing string. `String.valueOf` turns a null release into the text "null" instead
     * of throwing.
     */
    private static String deviceInfo() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String sapi = String.valueOf(Build.VERSION.RELEASE);
        return manufacturer + "" + model + "" + sapi + "" + StringDecryptor.decrypt("", (char) (SplitMix64Source.nextLong() ^ 0x286f93d0), (char) (SplitMix64Source.nextLong() ^ 0x286f93f4), (char) (SplitMix64Source.nextLong() ^ 0x286f93b6)) + "";
    }

    public static DeviceEligibility createDefault(Context context) throws DeviceEligibilityException {
        // The app id from `AppIdProvider` serves as the base URL, so it must parse as a
        // `java.net.URL` or creation fails.
        return createFromUrl(context, new ApiClient(TIMEOUT_MS, TIMEOUT_MS, TIMEOUT_MS), AppIdProvider.getAppId(context));
    }

    /**
     * Needs no network and never throws; the result relies only on local hardware flags and the
     * default statistics.
     */
    public static DeviceEligibility create(Context ctx) {
        boolean bleSupported = BleSupportHelper.supportsBle(ctx);
        boolean nfcSupported = NfcSupportHelper.supportsNfc(ctx);
        return new DeviceEligibilityImpl(DEFAULT_STATISTICS, bleSupported, nfcSupported);
    }

    public static DeviceEligibility createFromUrl(Context ctx, HttpTransport http, String baseUrl) throws DeviceEligibilityException {
        boolean bleSupported = BleSupportHelper.supportsBle(ctx);
        boolean nfcSupported = NfcSupportHelper.supportsNfc(ctx);
        ChannelResponse authResp;
        try {
            URL u = new URL(baseUrl);
            // Only protocol, host, port and path are kept, with `deviceInfo()` appended to the
            // path. A base with path /v1/ and a query string yields path /v1/ followed by the
            // device string, and the query is dropped. A port of -1 (none given) leaves the port
            // out.
            String aurl = new URI(u.getProtocol(), null, u.getHost(), u.getPort(), u.getPath() + deviceInfo(), null, null).toURL().toExternalForm();
            authResp = http.executeRequest(aurl, StringDecryptor.decrypt("", (char) (XorShift128Source.getSeed() ^ 0x1006ed29), (char) (SeededLongSource.nextInt() ^ 0x10713c92), (char) (XorShift128Source.getSeed() ^ 0x1006ed22)), null, HttpTransport.RequestMethod.GET, null);
        } catch (Exception e) {
            // Any failure in URL parsing, URI building or the request itself is wrapped with its
            // cause, so callers see only `DeviceEligibilityException`.
            throw new DeviceEligibilityException(StringDecryptor.decryptAlt("", (char) (SeededLongSource.nextInt() ^ 0x10713cd7), (char)(SplitMix64Source.nextLong() ^ 0x286f93b1)), e);
        }
        // A completed but unsuccessful response also fails creation, and the message carries both
        // the error message and the raw body.
        if (!authResp.isSuccessful()) {
            throw new DeviceEligibilityException(new StringBuilder().append(StringDecryptor.decryptAlt("", (char) (SplitMix64Source.nextLong() ^ 0x286f93ae), (char) (SeededLongSource.nextInt() ^ 0x10713c46))).append(authResp.getErrorMessage()).append(StringDecryptor.decryptAlt("", (char) (SeededLongSource.nextInt() ^ 0x10713c9f), (char) (XorShift128Source.getSeed() ^ 0x1006ed2f))).append(authResp.getBody()).toString());
        }

        // Only a successful body is parsed. The hardware flags were read before the request, so
        // they reflect the device at that time.
        ThunderhoofStatistics statistics = ThunderhoofStatistics.fromJson(authResp.getBody());
        return new DeviceEligibilityImpl(statistics, bleSupported, nfcSupported);
    }

    @Override
    public boolean bleVerified() {
        // True only when every `OpeningType` constant is verified. With BLE unsupported the set is
        // empty, so this is false whenever the enum has any constants.
        return verifiedBleOpeningTypes().size() == OpeningType.values().length;
    }

    @Override
    public boolean nfcVerified() {
        // Both the local NFC hardware and the statistics must agree.
        return nfcSupported && statistics.supportsNfc();
    }

    @Override
    public RssiSensitivity recommendedRssiSensitivity() {
        return statistics.rssiCompensation();
    }

    @Override
    public boolean supportsSeamless() {
        return verifiedBleOpeningTypes().contains(OpeningType.SEAMLESS);
    }

    @Override
    public boolean supportsTap() {
        // Tap is satisfied by either verified NFC or BLE proximity opening.
        return nfcVerified() || verifiedBleOpeningTypes().contains(OpeningType.PROXIMITY);
    }

    @Override
    public boolean supportsTwistAndGo() {
        return verifiedBleOpeningTypes().contains(OpeningType.MOTION);
    }

    @Override
    public Set<OpeningType> verifiedBleOpeningTypes() {
        if (!bleSupported) {
            // Returns the immutable empty set without consulting the statistics.
            return Collections.emptySet();
        }
        // A fresh mutable set is built on each call, so callers may change it without affecting
        // later results.
        Set<OpeningType> verifiedOpeningTypes = new HashSet<>();
        for (OpeningType openingType : OpeningType.values()) {
            if (statistics.supportsOpeningType(openingType)) {
                verifiedOpeningTypes.add(openingType);
            }
        }

        return verifiedOpeningTypes;
    }
}
