package com.miviza.sdk.interfaces;

import com.miviza.sdk.api.response.session.SessionResponse;

import java.util.ArrayList;

/**
 * What the OpenKey SDK reports back to the app; every call comes on the main thread.
 */
public interface OpenKeyCallBack {
    /**
     * On false the message reads "FAILED GETTING KEYS", whether the fetch failed or found no keys.
     */
    void isKeyAvailable(boolean isAvailable, String message);

    void initializationFailure(String message);

    void initializationSuccess();

    /** The DRK module ids of the guest's keys. */
    void fetchDrkSubModules(ArrayList<String> drkSubModule);

    /** The end of a door opening started by startScanning. */
    void stopScan(boolean isSuccessful, String message);

    void sessionResponse(SessionResponse sessionResponse);

    /**
     * errorCode is the HTTP status, or "-1" when no reply came.
     */
    void sessionFailure(String errorMessage, String errorCode);

    /** The rooms of the guest's DRK mobile keys, and whether any can be opened. */
    void getOKCandOkModuleMobileKeysResponse(ArrayList<String> OKCandOkModuleMobileKeysResponse, Boolean isKeyAvailable);
}
