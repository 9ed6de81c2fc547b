/*
 * Declares the calls an app makes on the SDK: adding and removing listeners, starting it with
 * updateDeviceInfo, asking about registration, Neon files, the backend queue and RF interfaces,
 * sending LC messages, changing file and interface settings, and stopping. Every method except
 * removeListener, registerToken, sendPushToken and stop declares TelmerexSdkException, so those
 * four report no checked failure to the caller.
 */
package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.api.exception.TelmerexSdkException;
import com.telmerex.mobile.sdk.api.listener.ConnectionListener;
import com.telmerex.mobile.sdk.api.listener.DeviceListener;
import com.telmerex.mobile.sdk.api.listener.ErrorListener;
import com.telmerex.mobile.sdk.api.listener.LogListener;
import com.telmerex.mobile.sdk.api.listener.StateListener;
import com.telmerex.mobile.sdk.api.listener.TransferListener;
import com.telmerex.mobile.sdk.api.types.DefaultMode;
import com.telmerex.mobile.sdk.api.types.FileState;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.NeonFileInfo;
import com.telmerex.mobile.sdk.api.types.NotificationType;
import com.telmerex.mobile.sdk.api.types.PushType;
import com.telmerex.mobile.sdk.api.types.RfInterface;

import java.util.List;

/**
 * The SDK's public calls (implemented by impl.TelmerexSdkImpl, got with getInstance(Context)).
 */
public interface TelmerexSdk {

    void addLcListener(ErrorListener errorListener) throws TelmerexSdkException;

    void addRegistrationListener(ConnectionListener connectionListener) throws TelmerexSdkException;

    void addRfListener(TransferListener transferListener) throws TelmerexSdkException;

    void addSdkListener(LogListener logListener) throws TelmerexSdkException;

    void addStateListener(DeviceListener deviceListener) throws TelmerexSdkException;

    /**
     * Unlike the add methods, removal declares no exception and takes a StateListener.
     */
    void removeListener(StateListener stateListener);

    /**
     * Starts the SDK: the mobile app id, the backend's URL, the API key and the plugin key.
     */
    void updateDeviceInfo(long mobileAppId, String backendUrl, String apiKey, String pluginKey) throws TelmerexSdkException;

    /**
     * Returns a raw List, so this signature fixes no element type and callers must cast each
     * element.
     */
    List getFilesByState(FileState fileState) throws TelmerexSdkException;

    /**
     * The number of LC messages queued for the backend.
     */
    int getFileCount() throws TelmerexSdkException;

    boolean isRegistered() throws TelmerexSdkException;

    boolean isRfInterfaceActive(RfInterface rfInterface) throws TelmerexSdkException;

    boolean isRfInterfaceAvailable(RfInterface rfInterface) throws TelmerexSdkException;

    boolean isStarted() throws TelmerexSdkException;

    void registerToken(String pin);

    /**
     * Takes the message together with how its file keys are carried and which RF interface to use;
     * sendLcMessageToBackend takes the bytes alone.
     */
    void sendLcMessage(byte[] message, LcMessageMode lcMessageMode, RfInterface rfInterface) throws TelmerexSdkException;

    void sendLcMessageToBackend(byte[] message) throws TelmerexSdkException;

    void sendPushToken(String publicRegistrationId, NotificationType notificationType, String pushToken, PushType pushType);

    void setAutoDeploy(boolean autoDeploy) throws TelmerexSdkException;

    /**
     * The file is named by the NeonFileInfo handle the app holds, and defaultMode picks which of
     * the two defaults isDefault applies to.
     */
    void setFileDefault(NeonFileInfo file, DefaultMode defaultMode, boolean isDefault) throws TelmerexSdkException;

    void setNeonFileActive(NeonFileInfo file, boolean active) throws TelmerexSdkException;

    void setRfInterfaceActive(RfInterface rfInterface, boolean active) throws TelmerexSdkException;

    void stop();
}
