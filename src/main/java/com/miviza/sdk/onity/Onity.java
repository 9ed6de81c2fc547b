/*
 * Connects the app to a lock framework and drives three flows: setup, getting keys and opening a
 * door. The constructor initialises or reuses the framework's shared instance and then checks the
 * stored key status. getKey authorizes with the stored mobile key, which leads to a full server
 * sync whose result goes to the OpenKeyCallBack. startScanning starts discovery, matches nearby
 * devices by name and sends a primary open request. Framework results come back through small
 * delegate classes that forward into this instance. Scan outcomes are reported once through
 * stopScanning, which is gated by the shared Constants.IS_SCANNING_STOPPED flag.
 */
package com.miviza.sdk.onity;

import android.app.Application;

import com.miviza.sdk.OpenKeyManager;
import com.miviza.sdk.Utilities.Constants;
import com.miviza.sdk.Utilities.Utilities;
import com.miviza.sdk.api.request.Api;
import com.miviza.sdk.interfaces.OpenKeyCallBack;
import com.utc.fs.trframework.DKOperationAuthentication;
import com.utc.fs.trframework.DKPrimaryOpenRequest;
import com.utc.fs.trframework.DKPrimaryOpenResponse;
import com.utc.fs.trframework.TRDevice;
import com.utc.fs.trframework.TRDiscoveryRequest;
import com.utc.fs.trframework.TRError;
import com.utc.fs.trframework.TRFramework;
import com.utc.fs.trframework.TRSyncRequest;
import com.utc.fs.trframework.TRSyncType;

import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;

@SuppressWarnings("ALL")
public final class Onity {

    private final OpenKeyCallBack openKeyCallBack;
    private final Application mContext;
    private TRFramework directKey;
    /**
     * Name set by startScanning and compared exactly against each discovered device's name to pick
     * the lock to open.
     */
    private String mSelectedDeviceName;
    /**
     * Password handed to TRFramework.initFramework when the framework is first initialised.
     */
    private final String mDbPassword = "somePassword";
    private boolean isLoginActionFired;


    /**
     * Setup finishes inside the constructor, so the callback can fire initializationFailure,
     * initializationSuccess or isKeyAvailable before construction returns.
     */
    public Onity(final Application context, final OpenKeyCallBack callBack) {
        super();
        openKeyCallBack = callBack;
        mContext = context;
        // Native SQLCipher libraries are loaded before the framework is initialised with a
        // database password.
        SQLiteDatabase.loadLibs(mContext);
        initializeTRFramework();
    }


    /**
     * Callback invoked by the framework when the primary open
     * request for a lock has completed.
     *
     */
    static final class PrimaryOpenCallback implements TRFramework.DKPrimaryOpenDelegate {

        /**
         * Back reference to the owning instance; the delegate forwards the framework's response to
         * it.
         */
        private final Onity onity;
        PrimaryOpenCallback(final Onity onity) {
            this.onity = onity;
        }

        @Override
        public void onDKPrimaryOpenComplete(final DKPrimaryOpenResponse response) {
            this.onity.onPrimaryOpenComplete(response);
        }
    }

    /**
     * Callback invoked by the framework when authorization
     * has completed or failed.
     *
     */
    static final class AuthorizationErrorDelegate implements TRFramework.TRErrorDelegate {

        private final Onity onity;
        AuthorizationErrorDelegate(final Onity onity) {
            this.onity = onity;
        }

        @Override
        public void onErrorDelegate(final TRError error) {
            this.onity.onAuthorizeComplete(error);
        }
    }

    /**
     * Callback invoked by the framework when the sync
     * with the server has completed or failed.
     *
     */
    static final class SyncCompletedErrorDelegate implements TRFramework.TRErrorDelegate {

        private final Onity onity;
        SyncCompletedErrorDelegate(final Onity onity) {
            this.onity = onity;
        }

        @Override
        public void onErrorDelegate(final TRError error) {
            this.onity.onSyncComplete(error);
        }
    }

    /**
     * Callback invoked by the framework
     * once authorizations have been removed.
     *
     */
    static final class RemoveAuthorizationErrorDelegate implements TRFramework.TRErrorDelegate {

        /**
         * Holds no reference to the owner, because the handler it calls is static and only
         * inspects the error.
         */
        RemoveAuthorizationErrorDelegate() {
        }

        @Override
        public void onErrorDelegate(final TRError error) {
            Onity.onRemoveAuthorizationComplete(error);
        }
    }

    /**
     * Creates the delegate that receives discovery events from the framework,
     * including discovery errors such as Bluetooth being turned off.
     *
     * @return TRDiscoveryDelegate
     */
    private TRDiscoveryRequest.TRDiscoveryDelegate createDiscoveryDelegate() {
        // Only nearbyDevicesChanged and discoveryError act; start and end events are ignored.
        return new TRDiscoveryRequest.TRDiscoveryDelegate() {
            @Override
            public void discoveryStarted() {
            }

            @Override
            public void discoveryEnded() {
            }
            @Override
            public void nearbyDevicesChanged(final ArrayList<TRDevice> data) {
                getDeviceTitlesFromDeviceList(data);

            }

            @Override
            public void discoveryError(final boolean isDiscoveryRestarting, final TRError error) {
                // Discovery is stopped before the error is mapped, so a failing discovery does not
                // keep running.
                stopOnityScanning();
                handleDiscoveryError(isDiscoveryRestarting, error);
            }
        };
    }

    /**
     * Scans the list in order and opens the first device whose non-empty name equals
     * mSelectedDeviceName. With names A, B, C and selection B, index 1 matches and the loop
     * breaks. With selection D, the check at index 2 (size 3) reports "Door not found". An empty
     * list runs no iteration, so nothing is reported.
     */
    private void getDeviceTitlesFromDeviceList(final ArrayList<TRDevice> data){
        if(data == null) {
                stopOnityScanning();
                stopScanning(false, "Door not found.");
            return;
        }
        final int size = data.size();
        int i = 0;
        for (; i < size; i++) {
            final TRDevice dkDevice = data.get(i);
            final String deviceTitle = dkDevice.getDeviceName();
            final String deviceSerialNumber = dkDevice.getSerialNumber() + "";
            if ((!deviceTitle.isEmpty()) && deviceTitle.equals(mSelectedDeviceName)) {
                openDoor(dkDevice);
                break;
            }
            // Reached only when the last element did not match, because a match breaks out first.
            if (size == i + 1) {
                stopOnityScanning();
                stopScanning(false, "Door not found.");
            }
        }
    }

    /**
     * The name is stored before discovery starts, since the delegate reads it on every device
     * update.
     */
    public void startScanning(final String deviceName) {
        if(directKey != null) {
            this.mSelectedDeviceName = deviceName;
            final TRDiscoveryRequest discoveryRequest = TRDiscoveryRequest.discoveryRequest();
            discoveryRequest.setDelegate(createDiscoveryDelegate());
            directKey.startDiscovery(discoveryRequest);
        } else {
            // Without a framework instance, no discovery is attempted and the failure goes
            // straight to the stop-scan callback.
            stopScanning(false, "NO KEY FOUND");
        }
    }

    public void stopOnityScanning() {
        if(directKey != null) {
            directKey.stopDiscovery();
        }
    }

    private void handleDiscoveryError(final boolean isDiscoveryRestarting, final TRError discoveryError) {
        if (discoveryError != null) {
            new StringBuilder().append(discoveryError.getErrorMessage() + "");
            // Only these five codes report a message; any other code, or a null error, leaves the
            // callback silent.
            switch (discoveryError.getErrorCode()) {
                case TRFrameworkErrorInsufficientDiscoveryPermissions:
                    stopScanning(false, "Bluetooth permission are missing");
                    break;
                case TRFrameworkErrorBTLENotSupported:
                    stopScanning(false, "Bluetooth not supported.");
                    break;
                case TRFrameworkErrorBTLEOff:
                    stopScanning(false, "Bluetooth connection error or BT is turned off.");
                    break;
                case TRFrameworkErrorDiscoveryCancelled:
                    stopScanning(false, discoveryError.getErrorMessage());
                    break;
                case TRFrameworkErrorLocationServicesDisabled:
                    stopScanning(false, "Location service is turned off.");
            }
        }
    }

    /**
     * Initialises the framework once. On failure it resets the shared framework, except for
     * TRFrameworkErrorInvalidApiCall, then reports initializationFailure. On success it keeps the
     * shared instance and runs startSetup.
     */
    private void initTRFramework() {
        final TRError error = TRFramework.initFramework(mContext, mDbPassword);
        if(error != null){
            new StringBuilder().append(error + "");
            switch(error.getErrorCode()) {
                case TRFrameworkErrorInvalidParam:
                    resetDirectKeyFramework();
                    break;
                case TRFrameworkErrorInvalidApiCall:
                    break;
                default:
                    resetDirectKeyFramework();
            }
            openKeyCallBack.initializationFailure(error.getErrorMessage());
        } else {
            // The shared instance is only read after initFramework returns no error.
            directKey = TRFramework.sharedInstance();
            startSetup();
        }
    }

    /**
     * Reuses an already initialised shared instance, so building a second Onity does not
     * initialise the framework again.
     */
    private void initializeTRFramework(){
        if(TRFramework.sharedInstance() == null ){
            initTRFramework();
        } else {
            directKey = TRFramework.sharedInstance();
            startSetup();
        }
    }

    /**
     *  Opens the given lock with a primary open request.
     *
     * @param device Device to open
     */
    private void openDoor(final TRDevice device) {
        if(null != directKey) {
            // The same fixed PIN authenticates every open request; the true flag is passed
            // straight to the request constructor.
            final DKOperationAuthentication authentication =
                    DKOperationAuthentication.userPin("1234");
            final DKPrimaryOpenRequest request = new DKPrimaryOpenRequest(device,
                    authentication, true);
            // The result arrives asynchronously in onPrimaryOpenComplete through
            // PrimaryOpenCallback.
            directKey.primaryOpen(request, new PrimaryOpenCallback(this));
        } else{
            stopScanning(false, "LOCK OPENING FAILURE");
        }
    }

    /**
     *  Fetches the access keys by running a full sync of the framework with the server.
     */
    public void fetchKeys() {
        // Public entry point for the sync; when directKey is null, the sync path reports
        // initializationFailure instead.
        syncTRFramework();
    }

    /**
     * Removes the existing authorizations from the framework
     */
    private void resetOnityAuthorization() {
        // Removal is only requested when the framework reports existing authorizations. Completion
        // is handled by the static handler, which does not notify the app.
        if (directKey != null && directKey.isAuthorized()) {
            directKey.removeAuthorizations(new RemoveAuthorizationErrorDelegate());
        }
    }

    /**
     * A reset error with one of the three listed codes is left alone; any other error triggers one
     * more reset, whose result is ignored.
     */
    private void resetDirectKeyFramework(){
        final TRError error = TRFramework.resetSharedFramework(mContext);
        if(error != null){
            switch (error.getErrorCode()) {
                case TRFrameworkErrorInvalidApiCall:
                case TRFrameworkErrorSyncActive:
                case TRFrameworkErrorDeviceActive:
                    break;
                default:
                    TRFramework.resetSharedFramework(mContext);
            }
        }
    }

    /**
     *  Checks the mobile key stored in the shared preferences against the
     *  stored Onity auth code.
     *
     *  App and Onity Access Key Mismatch
     *  1. If a mismatch has occurred, the existing authorizations are removed
     *  2. Authorize with the new access key if the framework is not authorized
     *  3. Perform a fetchKeys()
     *
     */
    public void getKey() {
        final String mobileKey = Utilities.getInstance().getValue("mobile_key", "", mContext);
        final String onityAuthCode =
                Utilities.getInstance().getValue( "onity_auth_code", "", mContext);
        // The shared instance is picked up here if directKey has not been assigned yet.
        if(directKey == null) {
            directKey = TRFramework.sharedInstance();
        }
        // If the stored auth code is "X" and the mobile key is now "Y", the old authorizations are
        // removed before "Y" is stored as the new auth code.
        if(!onityAuthCode.equals(mobileKey)) {
            resetOnityAuthorization();
        }
        Utilities.getInstance().saveValue("onity_auth_code", mobileKey, mContext);
        // An authorized framework goes straight to the sync; otherwise a non-empty key starts
        // authorization, which syncs on success through onAuthorizeComplete.
        if(directKey.isAuthorized()) {
            fetchKeys();
        } else if(mobileKey.length() > 0) {
            authorizeOnity(mobileKey);
        } else{
            openKeyCallBack.isKeyAvailable(false, "FAILED GETTING KEYS");
        }
    }

    /**
     * Discovery is stopped first whether the open succeeded or not. Only success is logged through
     * Api.logSDK.
     */
    private void onPrimaryOpenComplete(final DKPrimaryOpenResponse response) {
        stopOnityScanning();
        final TRError error = response.getError();
        if (error == null) {
            stopScanning(true, "LOCK OPENED SUCCESSFULLY");
            Api.logSDK(mContext, 1);
        } else {
            new StringBuilder().append(error.getErrorMessage() + "");
            stopScanning(false, "LOCK OPENING FAILURE");
        }
    }
    /**
     * Completes the authorize-then-sync chain started by getKey: an error reports
     * initializationFailure, and success starts the full sync.
     */
    private void onAuthorizeComplete(final TRError error) {
        if (error != null ) {
            new StringBuilder().append(error + "");
            openKeyCallBack.initializationFailure(error.getErrorMessage() + "");
        } else {
            fetchKeys();
        }
    }

    /**
     * Static so that RemoveAuthorizationErrorDelegate can call it without an instance. The result
     * is not passed on to the app.
     */
    private static void onRemoveAuthorizationComplete(final TRError error) {
        if (error != null ) {
            new StringBuilder().append(error.getErrorMessage() + "");
        }
    }

    /**
     * Updates OpenKeyManager's key status in every branch except the null-context branch. After a
     * successful sync, availability depends only on whether a stored mobile key exists, not on
     * anything returned by the sync.
     */
    private void onSyncComplete(final TRError error) {
        if(error != null) {
            OpenKeyManager.getInstance().updateKeyStatus(false);
            openKeyCallBack.initializationFailure("FAILED GETTING KEYS");
        } else {
            if(mContext != null) {
                final boolean keyStatus = haveKey();
                OpenKeyManager.getInstance().updateKeyStatus(keyStatus);
                if (keyStatus) {
                    openKeyCallBack.isKeyAvailable(true,"SUCCESS GETTING KEYS");
                } else {
                    openKeyCallBack.isKeyAvailable(false, "FAILED GETTING KEYS");
                }
            } else{
                openKeyCallBack.isKeyAvailable(false, "FAILED GETTING KEYS");
            }
        }
    }

    /**
     * An empty or null stored "mobile_key" counts as no key. The "" default means a missing
     * preference also gives false.
     */
    public boolean haveKey(){
        final String key = Utilities.getInstance().getValue("mobile_key", "", mContext);
        return key != null && key.length() > 0;
    }

    /**
     * Reports at most one outcome while the static flag stays true. A later success or failure
     * after the first report is dropped, so the flag must be false before a new scan can report.
     */
    private void stopScanning(final boolean success, final String message) {
        if(openKeyCallBack != null && !Constants.IS_SCANNING_STOPPED) {
            Constants.IS_SCANNING_STOPPED = true;
            openKeyCallBack.stopScan(success, message);
        }
    }


    /**
     * Reads "mobile_key_status" with a default of 0. Status 3 with a stored key reports the key as
     * available. Status 1 asks the backend to finish personalization. Anything else, including
     * status 3 without a key, reports initializationSuccess.
     */
    private void startSetup(){
        final int status = Utilities.getInstance().getValue("mobile_key_status",
                0, mContext);

        if(haveKey() && status == 3){
            openKeyCallBack.isKeyAvailable(true, "SUCCESS GETTING KEYS");
        } else {
            // Status 1: personalization still has to be completed on the backend.
            if (status == 1) {
                Api.setPeronalizationComplete(mContext, openKeyCallBack);
            } else {
                openKeyCallBack.initializationSuccess();
            }
        }
    }

    /**
     * Authorization completes asynchronously in onAuthorizeComplete. When directKey is null,
     * nothing is reported.
     */
    private void  authorizeOnity(final String authCode) {
        if(directKey != null) {
           final String environmentAddress = "dk-environment.example";
           final String password = "1234";
           directKey.setAuthorizationCode(authCode, environmentAddress, password,
                    new AuthorizationErrorDelegate(this));
        }
    }

    private void syncTRFramework() {
        if(directKey != null) {
            // A full sync is requested. Its completion, success or error, is routed through
            // SyncCompletedErrorDelegate to onSyncComplete.
            final TRSyncRequest syncRequest = TRSyncRequest.requestWithSyncType(TRSyncType.TRSyncTypeFull);
            syncRequest.setSyncCompletedCallback(new SyncCompletedErrorDelegate(this));
            directKey.requestSyncWithServer(syncRequest);  }
        else {
            openKeyCallBack.initializationFailure("FAILED GETTING KEYS");
        }
    }

}
