/*
 * A migration job that sends the app's property map to the server only when the map's digest
 * differs from the last one stored. execute builds the map from the credentials' Seos data, store
 * and settings plus the properties given to the constructor. When the digest differs, it POSTs the
 * map as JSON with the stored access token. Success records the digest, and for personalized data
 * also the update time. A failure comes back as a CallbackResult carrying an ApiException and is
 * not thrown.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.UpdateProperties;
import com.google.gson.Gson;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.zip.Adler32;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyUpdater implements MigrationJob {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyUpdater.class);

    private final HttpTransport transport;
    private final MobileKeysCallback callback;
    private final Credentials credentials;
    private final ApplicationProperty[] properties;

    public PropertyUpdater(HttpTransport transport, MobileKeysCallback callback, Credentials credentials,
                           ApplicationProperty... properties) {
        this.transport = transport;
        this.callback = callback;
        this.credentials = credentials;
        this.properties = properties;
    }

    // Adler-32 over all non-empty property values
    public static long computeChecksum(Map<EndpointApiProperty, String> properties) {
        // Null and empty values are skipped, so a map with only empty values gives Adler-32's
        // starting value of 1. Values are fed in the map's iteration order, and Adler-32 depends
        // on that order.
        Adler32 adler32 = new Adler32();
        for (String value : properties.values()) {
            if (value != null && !value.isEmpty()) {
                // Each value is encoded with the charset named by the string
                // StringDecryptor.decrypt returns; Charset.forName throws if that name is unknown.
                adler32.update(value.getBytes(Charset.forName(StringDecryptor.decrypt("", (char)(XorShift128Source.getSeed() ^ 0x1006ed3c), (char)(XorShift128Source.getSeed() ^ 0x1006ed2d), (char)(Xoroshiro128Source.getSeed() ^ 0x9482534a)))));
            }
        }
        return adler32.getValue();
    }

    private String buildDownloadUrl() {
        return SeosUtil.buildUrl(credentials.getSeosData().getDirectDownloadURL(), credentials.getSeosData().getSeosId());
    }

    @Override
    public MigrationResult execute() {
        Map<EndpointApiProperty, String> properties =
                PropertyMaps.buildProperties(credentials.getSeosData(), credentials.getStore(), credentials.getSettings(), this.properties);
        String checksum = MapDigestKt.hashEntries(properties);
        // Only send the properties when they changed since the last successful update
        if (!checksum.equals(credentials.getStore().getStoredChecksum())) {
            try {
                UpdateProperties updateProperties = new UpdateProperties().withProperties(properties);
                String updateRequestBody = new Gson().toJson(updateProperties);
                ChannelResponse response = transport.sendRequest(
                        buildDownloadUrl(), updateRequestBody, HttpTransport.RequestMethod.POST,
                        credentials.getStore().getAccessToken());
                // The stored digest is left unchanged here, so the next execute call sends the
                // same update again.
                if (!response.isSuccessful()) {
                    return new CallbackResult(callback, new ApiException(
                            InternalErrorCode.INTERNAL_ERROR,
                            StringDecryptor.decryptAlt("", (char)(XorShift128Source.getSeed() ^ 0x1006ed73), (char)(XorShift128Source.getSeed() ^ 0x1006ed26))
                                    + response.getStatusCode() +
                                    StringDecryptor.decryptAlt("", (char)(Xoroshiro128Source.getSeed() ^ 0x948253f2), (char)(XorShift128Source.getSeed() ^ 0x1006ed25))
                                    + response.getErrorMessage()));
                } else {
                    // Stored only after a successful response, which is what the change check
                    // above relies on.
                    credentials.getStore().storeChecksum(checksum);
                    if (credentials.getSeosData().isPersonalized()) {
                        credentials.getStore().storeUpdateTime(credentials.getSeosData().getSeosId(), System.currentTimeMillis());
                    }
                }
            } catch (ChannelException e) {
                e.getMessage();
                // Transport failures are reported as SERVER_COMMUNICATION_FAILED wrapping the
                // cause; HTTP-level failures above use INTERNAL_ERROR.
                return new CallbackResult(callback,
                        new ApiException(InternalErrorCode.SERVER_COMMUNICATION_FAILED, e));
            }
        }
        // Reached both when nothing changed and after a successful send, with no error attached in
        // either case.
        return new CallbackResult(callback);
    }

}
