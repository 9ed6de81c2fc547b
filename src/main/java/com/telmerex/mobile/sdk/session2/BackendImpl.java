/*
 * Implements Backend by delegating to a BackendClient and turning SDK and client exceptions into
 * session BackendException. setController must run first, then setSdkVersion, which builds the
 * client and six handlers from the controller and registers them as client callbacks. The
 * configuration setters for endpoint, app id, app key and certificates each store their value and
 * call refreshState. refreshState initializes the client once endpoint, app id and app key are all
 * non-null. The request methods read device data from the controller, map push-provider and OS
 * enums, and forward them to the client.
 */
package com.telmerex.mobile.sdk.session2;

import android.os.Build;

import com.telmerex.mobile.sdk.backend.BackendClient;
import com.telmerex.mobile.sdk.core.ErrorFactory;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.core.SdkRequestException;
import com.telmerex.mobile.sdk.core.SdkResult;
import com.telmerex.mobile.sdk.types.DeviceInfoRecord;
import com.telmerex.mobile.sdk.handler.CertificateHandler;
import com.telmerex.mobile.sdk.handler.ConfigHandler;
import com.telmerex.mobile.sdk.handler.DeviceHandler;
import com.telmerex.mobile.sdk.handler.KeyHandler;
import com.telmerex.mobile.sdk.handler.MessageHandler;
import com.telmerex.mobile.sdk.handler.NotificationHandler;
import com.telmerex.mobile.sdk.model.CardInfo;
import com.telmerex.mobile.sdk.model.ChannelSlot;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.notification.Notification2;
import com.telmerex.mobile.sdk.notification.PlatformType;
import com.telmerex.mobile.sdk.notification.ProviderType;
import com.telmerex.mobile.sdk.types.CredentialList;
import com.telmerex.mobile.sdk.data.PushProvider;
import com.telmerex.mobile.sdk.session.Backend;
import com.telmerex.mobile.sdk.session.BackendException;

import java.security.cert.Certificate;

public class BackendImpl implements Backend {

    /**
     * Stays null until setSdkVersion runs, so any setter that completes the endpoint/appId/appKey
     * triple before then fails when refreshState uses it.
     */
    private BackendClient backendClient;

    private KeyHandler keyHandler;
    private NotificationHandler notificationHandler;
    private DeviceHandler deviceHandler;
    private MessageHandler messageHandler;
    private ConfigHandler configHandler;
    private CertificateHandler certificateHandler;

    /**
     * Each handler built in setSdkVersion receives the controller held at that moment, so this
     * must be set before setSdkVersion.
     */
    private SdkController controller;

    private String endpoint = null;
    private String appId = null;
    private String appKey = null;
    private String dataPath;
    /**
     * True only after a successful client initialize; set back to false whenever any of endpoint,
     * appId or appKey is null.
     */
    private boolean ready = false;
    private boolean checkCertificates = true;
    /**
     * Certificate checking is on by default with an empty certificate array until
     * setCertificateValidation replaces them.
     */
    private Certificate[] certificates = new Certificate[0];

    @Override
    public void setBaseUrl(final String endpoint) throws BackendException {
        this.endpoint = endpoint;
        refreshState();
    }

    @Override
    public String getBaseUrl() {
        return endpoint;
    }

    @Override
    public void setUserId(String clientInfo) throws BackendException {
        try {
            String version = controller.getVersionString();
            backendClient.register(version, clientInfo);
        } catch (SdkRequestException e) {
            throw new BackendException(e.getErrorInfo(), e);
        }
    }

    @Override
    public void setReporting(boolean debugMode) throws BackendException {
        try {
            String deviceId = controller.getDeviceId();
            backendClient.updateDeviceState(deviceId, debugMode);
        } catch (SdkRequestException e) {
            throw new BackendException(e.getErrorInfo(), e);
        } catch (com.telmerex.mobile.sdk.client.BackendException e) {
            throw new BackendException(e.getErrorInfo(), e);
        }
    }

    @Override
    public void register(long requestID, String message, PushProvider provider, String provider_id, CardInfo cardInfo, Notification2 type) throws BackendException {

        try {
            // The record from getKeyStore supplies OS type, firmware, region, model and security
            // category. The manufacturer comes from android.os.Build instead. All values are
            // passed positionally to initiateRegistration.
            DeviceInfoRecord devInfo = controller.getKeyStore();
            ProviderType providerType = toProviderType(provider);
            PlatformType platformType = toPlatformType(devInfo.getOsType());
            String versionIOs = devInfo.getFirmware();
            String versionAndroid = devInfo.getRegion();
            String buildIOs = Build.MANUFACTURER;
            String buildAndroid = devInfo.getModel();
            ChannelSlot sentTime = devInfo.getSecurityCategory();
            backendClient.initiateRegistration(requestID, message, providerType, provider_id, cardInfo, type, versionIOs, platformType, versionAndroid, buildIOs, buildAndroid, sentTime);
        } catch (SdkRequestException e) {
            throw new BackendException(e.getErrorInfo(), e);
        }
    }

    /**
     * Null and any constant other than ANDROID or IOS map to NONE, so an unknown OS never throws.
     */
    private PlatformType toPlatformType(CredentialList platform) {
        if (platform == null) {
            return PlatformType.NONE;
        }

        switch (platform) {
            case ANDROID:
                return PlatformType.ANDROID;
            case IOS:
                return PlatformType.IOS;
        }
        return PlatformType.NONE;
    }

    /**
     * Same mapping rule as toPlatformType: only GCM and FCM pass through, and null or any other
     * value gives NONE.
     */
    private ProviderType toProviderType(PushProvider provider) {
        if (provider == null) {
            return ProviderType.NONE;
        }

        switch (provider) {
            case GCM:
                return ProviderType.GCM;
            case FCM:
                return ProviderType.FCM;
        }
        return ProviderType.NONE;
    }

    /**
     * Reinitializes the client on every call while all three values are set, so changing any of
     * them, or the certificate settings, re-runs initialize with the current values. If initialize
     * throws, ready keeps its previous value, and only the error info is carried, not the cause.
     */
    private void refreshState() throws BackendException {
        // Init client
        if (endpoint != null && appId != null && appKey != null) {
            try {
                backendClient.initialize(endpoint, appId, appKey, this.checkCertificates, this.certificates, dataPath);
            } catch (com.telmerex.mobile.sdk.client.BackendException e) {
                throw new BackendException(e.getErrorInfo());
            }
            ready = true;
        } else {
            ready = false;
        }

    }

    @Override
    public void setApiKey(final String key) throws BackendException {
        this.appKey = key;
        refreshState();
    }

    @Override
    public void setCertificateValidation(final boolean check, final Certificate[] certificates) throws BackendException {
        this.checkCertificates = check;
        // The clone stops later changes to the caller's array from affecting the stored one. A
        // null array throws NullPointerException after checkCertificates has already been updated.
        this.certificates = certificates.clone();
        refreshState();
    }

    @Override
    public void setSdkVersion(String dataPath) throws BackendException {

        // Each call replaces the client and all handlers. The new client is not initialized until
        // the next refreshState, and ready is not reset here. Any exception becomes a
        // GENERAL_ERROR BackendException.
        try {
            // Create common http client
            this.backendClient = new BackendClient();

            // Create message handler
            this.keyHandler = new KeyHandler(this.controller);
            this.notificationHandler = new NotificationHandler(this.controller);
            this.deviceHandler = new DeviceHandler(this.controller);
            this.messageHandler = new MessageHandler(this.controller);
            this.configHandler = new ConfigHandler(this.controller);
            this.certificateHandler = new CertificateHandler(this.controller);

            // Each handler fills exactly one callback slot on the client.
            this.backendClient.setSdkStateHandler(this.keyHandler);
            this.backendClient.setErrorCallback(this.notificationHandler);
            this.backendClient.setRegistrationCallback(this.deviceHandler);
            this.backendClient.setDeviceStateHandler(this.messageHandler);
            this.backendClient.setReaderCallback(this.configHandler);
            this.backendClient.setReaderStateHandler(this.certificateHandler);
            // Stored only after the client is built; refreshState passes it to initialize on the
            // next configuration change.
            this.dataPath =dataPath;
        } catch (Exception e) {
            ErrorInfo errorInfo = ErrorFactory.createError(SdkResult.GENERAL_ERROR, "Error while init backend", e);
            throw new BackendException(errorInfo);
        }
    }

    @Override
    public void setAppId(String appId) throws BackendException {
        this.appId = appId;
        refreshState();
    }

    @Override
    public void setController(SdkController controller) {
        this.controller = controller;
    }

    @Override
    public void sendDeviceInfo(DeviceInfoRecord deviceInfo) throws BackendException {
        try {
            String deviceId = controller.getDeviceId();
            // The device id is fetched first, but unregistered devices are skipped without
            // contacting the backend.
            if (deviceInfo.isRegistered()) {
                ProviderType provider = toProviderType(deviceInfo.getPushProvider());
                PlatformType platformType = toPlatformType(deviceInfo.getOsType());
                String versionIOs = deviceInfo.getFirmware();
                String versionAndroid = deviceInfo.getRegion();
                String buildIOs = Build.MANUFACTURER;
                String buildAndroid = deviceInfo.getModel();
                ChannelSlot sentTime = deviceInfo.getSecurityCategory();
                // Unlike register, this also sends the device's interfaces and push token, keyed
                // by the controller's device id.
                backendClient.updateDeviceInfo(deviceId, deviceInfo.getInterfaces(), deviceInfo.getPushToken(), provider, versionIOs, versionAndroid, buildIOs, buildAndroid, platformType, sentTime);
            }
        } catch (SdkRequestException e) {
            throw new BackendException(e.getErrorInfo(), e);
        }
    }
}
