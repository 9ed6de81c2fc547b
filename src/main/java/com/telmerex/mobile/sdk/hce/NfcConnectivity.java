/*
 * Manages host card emulation for the app. At construction it checks whether the device and the
 * manifest allow HCE, then keeps a list of AID services keyed by id and mode and registers or
 * removes their AIDs with the platform CardEmulation for ApduService. Public calls such as addAid,
 * enableAid, disableAid and removeAid change service states, and recheckStatesAndServices then
 * drives an HceState machine that reports each change through the host HceCallback. NFC adapter
 * broadcasts and link events from the bound HceService (APDUs and deactivation) feed the same
 * machine. startHceService binds that service and sets the check flag that lets the machine leave
 * HceStateInit; an adapter-on broadcast is the only other place that sets the flag.
 */
package com.telmerex.mobile.sdk.hce;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.nfc.NfcAdapter;
import android.nfc.cardemulation.CardEmulation;
import android.os.BaseBundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.telmerex.mobile.sdk.hcecore.AidException;
import com.telmerex.mobile.sdk.hcecore.AidService;
import com.telmerex.mobile.sdk.hcecore.ConnectivityException;
import com.telmerex.mobile.sdk.hcecore.HceCallback;
import com.telmerex.mobile.sdk.hcecore.Logger;
import com.telmerex.mobile.sdk.hcecore.ServiceState;
import com.telmerex.mobile.sdk.lib.BleReader;
import com.telmerex.mobile.sdk.platform.Environment2;
import com.telmerex.mobile.sdk.services.nfc.hce.ApduService;
import com.telmerex.mobile.sdk.services.nfc.hce.HceService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Acts as the IHceCallback that HceService calls for each received APDU and each link
 * deactivation, and it translates those events, adapter changes and AID requests into HceCallback
 * notifications for the host. Of the shown methods, those that take both locks take this object's
 * monitor first and serviceLock second.
 */
public final class NfcConnectivity implements IHceCallback {
    private static final byte[] magicBytes = new byte[]{(byte) 111, (byte) 0};
    /**
     * Gates every diagnostic log call in this class. When it is false, none of the info messages
     * are written.
     */
    private static boolean debugEnabled = false;
    /**
     * Static, so it is shared by every instance. It is set and cleared only by
     * hceServiceConnection, and forwardApdu reads it only while serviceBound is true.
     */
    private static IHceService hceService;
    private static boolean serviceBound = false;
    /**
     * The instance that onServiceConnected registers with HceService, so that APDUs and
     * deactivations come back to this object.
     */
    private final NfcConnectivity self = this;
    /**
     * Identifies one reader session. A new random value is made on the first APDU after the link
     * was down, and the value is kept after deactivation, so onLinkDeactivated reports the id of
     * the session that just ended.
     */
    private UUID sessionId;
    private Context context;
    /**
     * The last adapter state this class saw. The broadcast receiver compares new broadcasts
     * against it to skip repeats, and refreshNfcAdapterState rewrites it.
     */
    private NfcAdapterState nfcAdapterState;
    private NfcAdapter nfcAdapter;
    private CardEmulation cardEmulation;
    private HceCallback callback;
    private HceState hceState;
    private boolean hceSupported;
    private List<AidService> aidServices;
    private PackageManager packageManager;
    private ComponentName apduServiceName;
    private ComponentName hceServiceName;
    /**
     * The result of the last refreshNfcAdapterState call. Both the state machine and enableAid
     * decide with this cached flag rather than asking the adapter again.
     */
    private boolean hceAdapterEnabled;
    /**
     * True between the first APDU of a session and deactivation or an adapter change. While it is
     * set, enableAid and disableAid only mark services as busy instead of touching the
     * registration.
     */
    private boolean hceConnected;
    /**
     * The gate out of HceStateInit: recheckStatesAndServices advances from Init only while this is
     * true. It becomes false again when a check finds the adapter off.
     */
    private boolean stateCheckPending;
    /**
     * Guards walks over aidServices and changes to service states. All shown adds and removes on
     * the list happen while holding it.
     */
    private final Object serviceLock;
    private int maxAidCount;
    /**
     * Listens for NFC adapter state broadcasts, which checkNfcAdapterState and
     * onAdapterStateChanged both rely on.
     */
    private final BroadcastReceiver adapterStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("android.nfc.action.ADAPTER_STATE_CHANGED".equals(action)) {
                NfcAdapterState state;

                // Intermediate broadcasts, such as "turning on", collapse to the same On or Off
                // result here, and the comparison below then drops them as repeats.
                if (nfcAdapter.isEnabled()) {
                    state = NfcAdapterState.NfcAdapterStateOn;
                } else {
                    state = NfcAdapterState.NfcAdapterStateOff;
                }
                if (nfcAdapterState != state) {
                    nfcAdapterState = state;
                    NfcConnectivity.this.onAdapterStateChanged();
                }
            }
        }
    };
    /**
     * Binding is asynchronous, so hceService stays null until onServiceConnected runs, and
     * forwardApdu checks serviceBound before using it.
     */
    private ServiceConnection hceServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serv) {
            if (NfcConnectivity.debugEnabled) {
                NfcConnectivity.this.log("on Service Connected");
            }
            NfcConnectivity.hceService = IHceService.Stub.asInterface(serv);
            NfcConnectivity.serviceBound = true;
            try {
                // If registration fails, the binding still counts as bound, but APDUs and
                // deactivations from the service will not reach this instance.
                NfcConnectivity.hceService.registerCallback(self);
            } catch (RemoteException e) {
                if (NfcConnectivity.debugEnabled) {
                    NfcConnectivity.this.log("Remote Exception");
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (NfcConnectivity.debugEnabled) {
                NfcConnectivity.this.log("on Service Disconnected");
            }
            NfcConnectivity.hceService = null;
            NfcConnectivity.serviceBound = false;
        }
    };

    /**
     * Both arguments must be non-null, and the device must provide an NfcAdapter and
     * CardEmulation; otherwise a ConnectivityException is thrown before any receiver is
     * registered.
     */
    public NfcConnectivity(Context context, HceCallback hostCallback) throws ConnectivityException {
        if (debugEnabled) {
            log("Create NfcConnectivity");
        }
        if (context == null) {
            throw new ConnectivityException("Context not valid");
        } else if (hostCallback == null) {
            throw new ConnectivityException("Callback Object is not valid");
        } else {
            this.context = context;
            this.callback = hostCallback;
            try {
                this.packageManager = context.getPackageManager();
                this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.context);
                if (this.nfcAdapter == null) {
                    throw new ConnectivityException("No NFC support found");
                }
                this.cardEmulation = CardEmulation.getInstance(this.nfcAdapter);
                if (this.cardEmulation == null) {
                    throw new ConnectivityException("No Card emulation support found");
                }
                this.apduServiceName = new ComponentName(this.context, ApduService.class);
                this.hceServiceName = new ComponentName(this.context, HceService.class);
            } catch (Exception e) {
                // Any failure in this block, including the two ConnectivityExceptions thrown
                // above, leaves this catch as a ConnectivityException that wraps it.
                throw new ConnectivityException(e);
            }
            // The receiver is registered before hceState is set, so an adapter broadcast arriving
            // at this point can reach onAdapterStateChanged while the rest of the setup is still
            // under way.
            this.context.registerReceiver(this.adapterStateReceiver, new IntentFilter("android.nfc.action.ADAPTER_STATE_CHANGED"));
            this.hceState = HceState.HceStateInit;
            // This must run after packageManager, nfcAdapter, cardEmulation and both component
            // names are set, because checkHceConfig uses all of them. The result is computed once
            // and cached for the life of the object.
            this.hceSupported = detectHceSupport();
            // Entries are unique by id and mode, because addAid reuses an existing entry instead
            // of adding a second one.
            this.aidServices = Collections.synchronizedList(new ArrayList<>());
            this.hceAdapterEnabled = false;
            this.stateCheckPending = false;
            this.serviceLock = new Object();
            this.maxAidCount = 255;
        }
    }

    private void logError(Throwable exception) {
        Logger.error("NfcConnectivity", exception);
    }

    /**
     * registerAidsForService replaces the whole AID list of the category, so the current list is
     * read first and the new AID is merged in. Otherwise registering one AID would drop the
     * others. If the AID is already present, the same list is registered again. If the service
     * cannot produce its AID, the result is false.
     */
    private boolean registerAid(AidService service) {
        List<String> allAids = this.cardEmulation.getAidsForService(this.apduServiceName, CardEmulation.CATEGORY_OTHER);
        if (allAids == null) {
            allAids = new ArrayList<>();
        }
        try {
            String aidToEnable = service.getAid();
            if (!allAids.contains(aidToEnable)) {
                allAids.add(aidToEnable);
            }
            return this.cardEmulation.registerAidsForService(this.apduServiceName, CardEmulation.CATEGORY_OTHER, allAids);
        } catch (AidException e) {
            return false;
        }
    }

    private void log(String message) {
        Logger.info("NfcConnectivity", message);
    }

    /**
     * Takes the AID out of the current registration. If it was the last one, the category is
     * cleared with removeAidsForService, because the list cannot just be re-registered empty.
     * Otherwise the shortened list is registered. The result is whether the platform accepted the
     * change, or false if the service cannot produce its AID.
     */
    private boolean unregisterAid(AidService service) {
        boolean updated;
        List<String> allAids = this.cardEmulation.getAidsForService(this.apduServiceName, CardEmulation.CATEGORY_OTHER);
        if (allAids == null) {
            allAids = new ArrayList<>();
        }
        try {
            String aidToDisable = service.getAid();
            if (allAids.contains(aidToDisable)) {
                allAids.remove(aidToDisable);
            }
            if (debugEnabled) {
                log("disable AID on NFC");
            }
            if (allAids.isEmpty()) {
                updated = this.cardEmulation.removeAidsForService(this.apduServiceName, CardEmulation.CATEGORY_OTHER);
            } else {
                updated = this.cardEmulation.registerAidsForService(this.apduServiceName, CardEmulation.CATEGORY_OTHER, allAids);
            }
            // This is true only when the update failed and debugging is on. For example,
            // updated=false with debug on gives !(false||false), which is true, so the error is
            // logged.
            if (!(updated || !debugEnabled)) {
                log("error during disable AID on NFC");
            }
            return updated;
        } catch (AidException e) {
            return false;
        }
    }

    /**
     * A linear search that returns the first entry whose id and mode both match, or null if none
     * does. Callers that test for a missing service turn null into a ConnectivityException.
     */
    private AidService findService(long legiCiSysId, BleReader mode) {
        AidService serviceToChange;
        if (debugEnabled) {
            log("get Service");
        }
        AidService returnValue = null;
        synchronized (this.serviceLock) {
            if (debugEnabled) {
                log("get Service with lock");
            }
            Iterator it = this.aidServices.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                serviceToChange = (AidService) it.next();
                if (serviceToChange.getId() == legiCiSysId && serviceToChange.getMode() == mode) {
                    returnValue = serviceToChange;
                    break;
                }
            }
            if (returnValue == null && debugEnabled) {
                log("service no found with lock");
            }
        }
        return returnValue;
    }

    /**
     * Synchronized on this object, like isHceConnected, so the binder thread that delivers APDUs
     * and the threads that call the public methods see the same flag.
     */
    private synchronized void setHceConnected(boolean connect) {
        this.hceConnected = connect;
    }

    /**
     * HCE counts as configured only when all of these hold. ApduService must require
     * BIND_NFC_SERVICE and carry host_apdu_service meta-data. An "apduservice" XML resource must
     * exist. HceService must be declared. Registering a test AID must also succeed. The
     * PackageManager.GET_META_DATA flag is needed, or info.metaData would not be filled in.
     */
    private boolean checkHceConfig() {
        PackageManager pm = this.packageManager;
        if (pm == null) {
            return false;
        }
        boolean serviceFound = false;
        try {
            ServiceInfo info = pm.getServiceInfo(this.apduServiceName, PackageManager.GET_META_DATA);
            BaseBundle metaData = info.metaData;
            String permission = info.permission;
            // The code only goes on to look for the meta-data key when the permission is present
            // and equal to BIND_NFC_SERVICE.
            if (!(permission == null || !permission.equals("android.permission.BIND_NFC_SERVICE"))) {
                // A service without meta-data has a null bundle here. The exception that follows
                // reaches the catch in detectHceSupport, which then reports no HCE support.
                Iterator it = metaData.keySet().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    String key = (String) it.next();
                    if (key.equals("android.nfc.cardemulation.host_apdu_service") && this.context.getResources().getIdentifier("apduservice", "xml", this.context.getPackageName()) != 0) {
                        serviceFound = true;
                        break;
                    }
                }
            }
            // This is only an existence check. If HceService is not declared,
            // NameNotFoundException is thrown and the catch below returns false.
            this.packageManager.getServiceInfo(this.hceServiceName, 0);
            if (!serviceFound) {
                return false;
            }
            // Probe AID registration with a test AID, then restore the previous registration
            List<String> aidsToCheck = this.cardEmulation.getAidsForService(this.apduServiceName, CardEmulation.CATEGORY_OTHER);
            if (aidsToCheck == null) {
                aidsToCheck = new ArrayList<>();
            }
            String aidToCheck = null;
            try {
                AidService aidService = new AidService(0, BleReader.ProjectIdMode);
                aidToCheck = aidService.getAid();
            } catch (AidException e) {
                if (debugEnabled) {
                    log(e.getLocalizedMessage());
                }
            }
            aidsToCheck.add(aidToCheck);
            // The probe's answer becomes the method's result. Only when the probe was accepted is
            // the test AID taken out again, so that the earlier set of AIDs is restored.
            boolean accepted = this.cardEmulation.registerAidsForService(this.apduServiceName, CardEmulation.CATEGORY_OTHER, aidsToCheck);
            if (accepted) {
                aidsToCheck.remove(aidToCheck);
                // An empty remainder means no AIDs were registered before the probe, so the
                // category is cleared instead of being re-registered empty.
                if (aidsToCheck.size() == 0) {
                    this.cardEmulation.removeAidsForService(this.apduServiceName, CardEmulation.CATEGORY_OTHER);
                } else {
                    this.cardEmulation.registerAidsForService(this.apduServiceName, CardEmulation.CATEGORY_OTHER, aidsToCheck);
                }
            }
            return accepted;
        } catch (PackageManager.NameNotFoundException e2) {
            return false;
        }
    }

    /**
     * Unregisters the AIDs of services that are marked disable-pending, and sets each one to
     * Disabled on success; a failed unregister leaves the service's state as it was. Each pass
     * scans the whole list, keeps the last pending match, and looks it up again by id and mode.
     * The list size sets how many passes are made, so several pending services can be handled in
     * one call. No callback is sent here.
     */
    private void processPendingDisables() {
        AidService enableService;
        synchronized (this.serviceLock) {
            long serviceId = 0;
            BleReader serviceMode = BleReader.MobileAppIdMode;
            int numberOfElements = this.aidServices.size();
            for (int i = 0; i < numberOfElements; i++) {
                boolean foundIt = false;
                // serviceLock is reentrant, so taking it again while it is already held does not
                // block.
                synchronized (this.serviceLock) {
                    for (AidService service : this.aidServices) {
                        if (service.isDisablePending()) {
                            serviceId = service.getId();
                            serviceMode = service.getMode();
                            foundIt = true;
                        }
                    }
                }
                if (foundIt && (enableService = findService(serviceId, serviceMode)) != null) {
                    if (unregisterAid(enableService)) {
                        enableService.setState(ServiceState.ServiceStateDisabled);
                    }
                }
            }
        }
    }

    /**
     * Registers the AIDs of services that are marked enable-pending, using the same
     * pass-and-rescan pattern as processPendingDisables. The first success moves hceState to
     * HceStateActive with one onHceStateChanged call, and each service that succeeds is set to
     * Enabled and reported through onServiceEnabled. It runs only from recheckStatesAndServices,
     * which already holds this object's monitor.
     */
    private void processPendingEnables() {
        AidService enableService;
        synchronized (this.serviceLock) {
            long serviceId = 0;
            BleReader serviceMode = BleReader.MobileAppIdMode;
            int numberOfElements = this.aidServices.size();
            for (int i = 0; i < numberOfElements; i++) {
                boolean foundIt = false;
                for (AidService service : this.aidServices) {
                    if (service.isEnablePending()) {
                        serviceId = service.getId();
                        serviceMode = service.getMode();
                        foundIt = true;
                    }
                }
                if (foundIt && (enableService = findService(serviceId, serviceMode)) != null) {
                    if (registerAid(enableService)) {
                        if (this.hceState != HceState.HceStateActive) {
                            this.hceState = HceState.HceStateActive;
                            if (this.callback != null) {
                                this.callback.onHceStateChanged(this.hceState);
                            }
                        }
                        enableService.setState(ServiceState.ServiceStateEnabled);
                        if (this.callback != null) {
                            this.callback.onServiceEnabled(enableService.getId(), enableService.getMode());
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the same as processPendingEnables, but for services parked in the
     * enabled-but-HCE-not-ready state by enableAid or by an adapter turning off. Unlike the other
     * two methods, it returns at the first pass that finds no match.
     */
    private void processPendingHceEnables() {
        AidService enableService;
        synchronized (this.serviceLock) {
            long serviceId = 0;
            BleReader serviceMode = BleReader.MobileAppIdMode;
            int numberOfElements = this.aidServices.size();
            for (int i = 0; i < numberOfElements; i++) {
                boolean foundIt = false;
                for (AidService service : this.aidServices) {
                    if (service.isEnabledHceNotReady()) {
                        serviceId = service.getId();
                        serviceMode = service.getMode();
                        foundIt = true;
                    }
                }
                if (!foundIt) {
                    return;
                }
                enableService = findService(serviceId, serviceMode);
                if (enableService != null && registerAid(enableService)) {
                    if (this.hceState != HceState.HceStateActive) {
                        this.hceState = HceState.HceStateActive;
                        if (this.callback != null) {
                            this.callback.onHceStateChanged(this.hceState);
                        }
                    }
                    enableService.setState(ServiceState.ServiceStateEnabled);
                    if (this.callback != null) {
                        this.callback.onServiceEnabled(enableService.getId(), enableService.getMode());
                    }
                }
            }
        }
    }

    /**
     * Support is decided in order: the Environment2 check alone is enough; otherwise an adapter
     * must exist, the platform must report the HCE feature, and checkHceConfig must pass. Any
     * exception along the way counts as unsupported.
     */
    private boolean detectHceSupport() {
        try {
            if (Environment2.isSupportedDevice()) {
                return true;
            }
            if (this.nfcAdapter == null) {
                return false;
            }
            boolean hasHceFeature = this.packageManager.hasSystemFeature("android.hardware.nfc.hce");
            if (debugEnabled) {
                log("HCE Support: Package Manager reports " + hasHceFeature);
            }
            if (hasHceFeature) {
                boolean configOk = checkHceConfig();
                if (debugEnabled) {
                    log("HCE Support: Check config reports " + configOk);
                }
                boolean hceSupport = true;
                if (!configOk) {
                    hceSupport = false;
                }
                if (hceSupport) {
                    if (debugEnabled) {
                        log("HCE Support: HCE supported ");
                    }
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            if (debugEnabled) {
                log(e.getLocalizedMessage());
            }
            return false;
        }
    }

    /**
     * The cached state is reset to Off first, so a missing adapter leaves it Off and returns
     * false. The return value is also what callers store in hceAdapterEnabled.
     */
    private synchronized boolean refreshNfcAdapterState() {
        this.nfcAdapterState = NfcAdapterState.NfcAdapterStateOff;
        if (this.nfcAdapter == null) {
            if (debugEnabled) {
                log("No NFC Adapter found");
            }
            return false;
        }
        boolean enabled = this.nfcAdapter.isEnabled();
        if (enabled) {
            this.nfcAdapterState = NfcAdapterState.NfcAdapterStateOn;
        }
        return enabled;
    }

    /**
     * Called from startHceService. It caches the adapter state and sets stateCheckPending, so that
     * the recheck that follows can move the machine out of HceStateInit.
     */
    private synchronized void checkNfcAdapterState() {
        this.hceAdapterEnabled = refreshNfcAdapterState();
        this.stateCheckPending = true;
        if (debugEnabled) {
            log("checkNfcAdapterState/recheckStatesAndServices");
        }
        recheckStatesAndServices();
    }

    /**
     * When the adapter is off, every active service is parked as HCE-not-ready and reported
     * disabled. When it is on, stateCheckPending is set so that the machine can get past Init. In
     * both cases any reader session counts as ended. Afterwards the state machine runs once, and
     * the host then gets the new adapter state.
     */
    private synchronized void onAdapterStateChanged() {
        if (debugEnabled) {
            log("Interface change detected..");
        }
        boolean adapterState = refreshNfcAdapterState();
        this.hceAdapterEnabled = adapterState;
        if (!adapterState) {
            markPendingHceNotReady();
        } else {
            this.stateCheckPending = true;
        }
        // Both branches clear the connection, so an adapter change of either kind ends the current
        // reader session.
        switch (this.nfcAdapterState) {
            case NfcAdapterStateOff:
                setHceConnected(false);
                break;
            case NfcAdapterStateOn:
                setHceConnected(false);
                break;
        }
        recheckStatesAndServices();
        if (this.callback != null) {
            this.callback.onNfcAdapterStateChanged(this.nfcAdapterState);
        }
    }

    /**
     * This holds when at least one service reports isActive. Through this check,
     * recheckStatesAndServices decides between Active and NotActive or Idle.
     */
    private synchronized boolean hasActiveServices() {
        synchronized (this.serviceLock) {
            for (AidService service : this.aidServices) {
                if (service.isActive()) {
                    return true;
                }
            }
            return false;
        }
    }

    private synchronized boolean isHceConnected() {
        return this.hceConnected;
    }

    private synchronized boolean isNfcEnabled() {
        return this.hceAdapterEnabled;
    }

    /**
     * Moves each active service to Enabled_HCE_not_ready and reports it through onServiceDisabled.
     * This state is what processPendingHceEnables later picks up to register the AID again once
     * the adapter is back on. It uses the same pass-and-rescan pattern as the processPending
     * methods.
     */
    private void markPendingHceNotReady() {
        synchronized (this.serviceLock) {
            long disableServiceId = 0;
            BleReader disableServiceMode = BleReader.MobileAppIdMode;
            int numberOfElements = this.aidServices.size();
            for (int i = 0; i < numberOfElements; i++) {
                boolean foundIt = false;
                for (AidService service : this.aidServices) {
                    if (service.isActive()) {
                        disableServiceId = service.getId();
                        disableServiceMode = service.getMode();
                        foundIt = true;
                    }
                }
                if (foundIt) {
                    AidService disableService = findService(disableServiceId, disableServiceMode);
                    if (disableService != null) {
                        disableService.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);
                        if (this.callback != null) {
                            this.callback.onServiceDisabled(disableService.getId(), disableService.getMode());
                        }
                    }
                }
            }
        }
    }

    /**
     * The central state machine, which every event and public change funnels into. The first
     * switch only decides whether HceStateInit can be left; the second acts on the resulting state
     * within the same call. For example, take state Init with stateCheckPending set, the adapter
     * on, and one enable-pending service. The first switch gives InitDone and a callback. In the
     * second switch, processPendingEnables registers the AID and moves the state to Active with a
     * callback. The later Active check then sends nothing more, because the state is already
     * Active.
     */
    private synchronized void recheckStatesAndServices() {
        switch (this.hceState) {
            case HceStateInit:
                // Without a pending check, Init is kept as it is, even when the adapter is on.
                if (this.stateCheckPending) {
                    if (!this.hceSupported) {
                        // No branch of the second switch handles HceStateErrorNotSupported, and
                        // the processPending methods are never reached from it. Once this state is
                        // set, hceState stays there.
                        this.hceState = HceState.HceStateErrorNotSupported;
                        if (this.callback != null) {
                            this.callback.onHceStateChanged(this.hceState);
                            break;
                        }
                    } else if (!this.hceAdapterEnabled) {
                        // The flag is cleared, so Init is left again only after an adapter-on
                        // broadcast or another checkNfcAdapterState call sets it.
                        this.stateCheckPending = false;
                        this.hceState = HceState.HceStateInit;
                        if (this.callback != null) {
                            this.callback.onNfcAdapterStateChanged(this.nfcAdapterState);
                            break;
                        }
                    } else {
                        this.hceState = HceState.HceStateInitDone;
                        if (this.callback != null) {
                            this.callback.onHceStateChanged(this.hceState);
                            break;
                        }
                    }
                }
                break;
        }
        if (debugEnabled) {
            log("recheckStatesAndServices: state: " + this.hceState);
        }
        switch (this.hceState) {
            case HceStateInit:
                break;
            case HceStateInitDone:
                if (debugEnabled) {
                    log("------------------------");
                    log("HCE Lib Init");
                    log(" -> HCE HW enabled:" + this.hceAdapterEnabled);
                    log(" -> HCE supported:" + this.hceSupported);
                    log(" -> HCE connected:" + this.hceConnected);
                    log("------------------------");
                }
                if (!this.hceSupported) {
                    this.hceState = HceState.HceStateErrorNotSupported;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(this.hceState);
                        break;
                    }
                } else if (!this.hceAdapterEnabled) {
                    this.stateCheckPending = false;
                    this.hceState = HceState.HceStateInit;
                    if (this.callback != null) {
                        this.callback.onNfcAdapterStateChanged(this.nfcAdapterState);
                        break;
                    }
                } else {
                    // The three passes run in a fixed order: services parked as HCE-not-ready are
                    // registered first, then plain pending enables, and pending disables last.
                    processPendingHceEnables();
                    processPendingEnables();
                    processPendingDisables();
                    if (hasActiveServices() && this.hceState != HceState.HceStateActive) {
                        this.hceState = HceState.HceStateActive;
                        if (this.callback != null) {
                            this.callback.onHceStateChanged(this.hceState);
                            break;
                        }
                    }
                }
                break;
            case HceStateIdle:
                if (this.hceAdapterEnabled) {
                    processPendingHceEnables();
                    processPendingEnables();
                    processPendingDisables();
                    if (hasActiveServices()) {
                        this.hceState = HceState.HceStateActive;
                        if (this.callback != null) {
                            this.callback.onHceStateChanged(this.hceState);
                            break;
                        }
                    }
                }
                break;
            // NotActive becomes Idle, or Init if NFC is off, and no callback is sent for this
            // step.
            case HceStateNotActive:
                this.hceState = HceState.HceStateIdle;
                if (!isNfcEnabled()) {
                    this.hceState = HceState.HceStateInit;
                    break;
                }
                break;
            case HceStateActive:
                // A connected link reports Connected first. The active-services check below can
                // still replace it with NotActive in the same call.
                if (this.hceConnected) {
                    this.hceState = HceState.HceStateConnected;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(this.hceState);
                    }
                }
                if (!hasActiveServices()) {
                    this.hceState = HceState.HceStateNotActive;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(this.hceState);
                        break;
                    }
                }
                break;
            case HceStateConnected:
                if (debugEnabled) {
                    log("in state connected, connected:" + this.hceConnected);
                }
                // When the link has dropped, the host sees Disconnected and then the state settles
                // at Active. While the adapter is on, held-back service changes are applied in the
                // same order as in InitDone.
                if (!this.hceConnected) {
                    this.hceState = HceState.HceStateDisconnected;
                    if (this.callback != null) {
                        if (debugEnabled) {
                            log("in state connected, but no longer connected");
                        }
                        this.callback.onHceStateChanged(this.hceState);
                    }
                    this.hceState = HceState.HceStateActive;
                    if (this.hceAdapterEnabled) {
                        if (debugEnabled) {
                            log("checkForPendingHceNotReadyEnabledServices");
                        }
                        processPendingHceEnables();
                        if (debugEnabled) {
                            log("checkForPendingEnabledServices");
                        }
                        processPendingEnables();
                        if (debugEnabled) {
                            log("checkForPendingDisabledServices");
                        }
                        processPendingDisables();
                    }
                }
                if (debugEnabled) {
                    log("in state connected, has active services:" + hasActiveServices());
                }
                if (!hasActiveServices()) {
                    this.hceState = HceState.HceStateNotActive;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(this.hceState);
                    }
                }
                if (debugEnabled) {
                    log("in state connected, done");
                    break;
                }
                break;
            // The host is told Disconnected again, and the state then settles at Active, or at
            // Idle with a callback if no service is active.
            case HceStateDisconnected:
                this.hceState = HceState.HceStateDisconnected;
                if (this.callback != null) {
                    this.callback.onHceStateChanged(this.hceState);
                }
                this.hceState = HceState.HceStateActive;
                if (!hasActiveServices()) {
                    this.hceState = HceState.HceStateIdle;
                    if (this.callback != null) {
                        this.callback.onHceStateChanged(this.hceState);
                        break;
                    }
                }
                break;
        }
        // NotActive is only reported to callbacks and never kept: it is folded into Idle, or into
        // Init when NFC is off, before the method returns.
        if (this.hceState == HceState.HceStateNotActive) {
            this.hceState = HceState.HceStateIdle;
            if (!isNfcEnabled()) {
                this.hceState = HceState.HceStateInit;
            }
        }
        if (debugEnabled) {
            log("end of function");
        }
    }

    /**
     * Only adds the service or resets its state to Added; the AID is not registered with NFC until
     * enableAid runs. Adding an id and mode that already exist reuses the existing entry, and
     * onServiceAdded is sent in both cases.
     */
    public void addAid(long legiCiSysId, BleReader mode) {
        synchronized (this.serviceLock) {
            if (debugEnabled) {
                log("add AID ");
            }
            AidService service = findService(legiCiSysId, mode);
            if (service != null) {
                service.setState(ServiceState.ServiceStateAdded);
            } else {
                service = new AidService(legiCiSysId, mode);
                service.setState(ServiceState.ServiceStateAdded);
                this.aidServices.add(service);
            }
            if (this.callback != null) {
                this.callback.onServiceAdded(service.getId(), service.getMode());
            }
        }
    }

    /**
     * The host callback fires even when no service is bound or the send throws RemoteException. It
     * carries the current sessionId, which is still null before the first APDU has been received.
     */
    public void forwardApdu(long legiCiSysId, BleReader mode, byte[] apduCommand) {
        try {
            if (serviceBound) {
                hceService.sendApdu(apduCommand);
            } else if (debugEnabled) {
                log("Service not found...");
            }
        } catch (RemoteException e) {
            if (debugEnabled) {
                logError(e);
            }
        }
        if (this.callback != null) {
            this.callback.onApduForwarded(legiCiSysId, mode, apduCommand, this.sessionId);
        }
    }

    /**
     * While no reader is connected, the AID is unregistered at once: failure throws and keeps the
     * service's state, and success sets Disabled and returns true. While a reader is connected,
     * the service is only marked Disabled_HCE_busy and false is returned. The onServiceDisabled
     * callback is sent only if the service was not enable-pending, disable-pending or
     * HCE-not-ready beforehand.
     */
    public synchronized boolean disableAid(long legiCiSysId, BleReader mode, boolean runningService) throws ConnectivityException {
        boolean pendingService;
        boolean disabled;
        synchronized (this.serviceLock) {
            if (debugEnabled) {
                log("disable AID called");
            }
            AidService service = findService(legiCiSysId, mode);
            if (service == null) {
                throw new ConnectivityException("Service not found");
            }
            if (debugEnabled) {
                log("disable AID called after get service");
            }
            disabled = false;
            if (service.isDisablePending() || service.isEnablePending() || service.isEnabledHceNotReady()) {
                pendingService = true;
            } else {
                pendingService = false;
            }
            if (!isHceConnected()) {
                disabled = unregisterAid(service);
                if (!disabled) {
                    throw new ConnectivityException("Unable to disable service with identifier " + service.getId() + " and mode " + service.getMode());
                }
                service.setState(ServiceState.ServiceStateDisabled);
            } else {
                service.setState(ServiceState.ServiceStateDisabled_HCE_busy);
            }
            if (debugEnabled) {
                log("disable AID called with status " + disabled + " pending service: " + pendingService);
            }
            if (!pendingService && this.callback != null) {
                this.callback.onServiceDisabled(service.getId(), service.getMode());
            }
        }
        // This runs after serviceLock is released but while this object's monitor is still held,
        // so the state machine sees the change before any other synchronized call runs.
        recheckStatesAndServices();
        if (debugEnabled) {
            log("return disable AID called with status " + disabled);
        }
        return disabled;
    }

    /**
     * runningService works as a silent flag: when true, the service is forced to Disabled without
     * a state-machine run, and onServiceRemoved is not sent. A busy service is left untouched. A
     * ConnectivityException from disableAid propagates, and the service then stays in the list.
     */
    public synchronized void removeAid(long legiCiSysId, BleReader mode, boolean runningService) throws ConnectivityException {
        synchronized (this.serviceLock) {
            if (debugEnabled) {
                log("Remove AID, silent:" + runningService);
            }
            AidService service = findService(legiCiSysId, mode);
            if (service == null) {
                throw new ConnectivityException("Service not found");
            }
            if (service.isBusy()) {
                if (debugEnabled) {
                    log("service is in busy state..");
                }
            } else {
                if (service.isActive()) {
                    disableAid(service.getId(), service.getMode(), runningService);
                    // If the disable was only marked as pending, the service is kept in the list
                    // and the method returns without removing it.
                    if (service.isDisablePending()) {
                        return;
                    }
                    if (runningService) {
                        service.setState(ServiceState.ServiceStateDisabled);
                    } else {
                        recheckStatesAndServices();
                    }
                }
                this.aidServices.remove(service);
                if (!runningService && this.callback != null) {
                    this.callback.onServiceRemoved(service.getId(), service.getMode());
                }
            }
        }
    }

    /**
     * The services are copied first because removeAid removes entries from aidServices, and
     * changing the list while iterating it would fail. A failure on one service does not stop
     * removal of the rest.
     */
    public synchronized void removeAllAids(boolean runningService) {
        synchronized (this.serviceLock) {
            if (debugEnabled) {
                log("Remove all AIDs -> silent:" + runningService);
            }
            // Both fields are set in the constructor, which throws before it returns if card
            // emulation support is missing.
            if (this.cardEmulation != null && this.apduServiceName != null) {
                // Work on a copy, removeAid modifies the service list
                List<AidService> removeServices = new ArrayList<>(this.aidServices);
                for (AidService service : removeServices) {
                    try {
                        removeAid(service.getId(), service.getMode(), runningService);
                    } catch (ConnectivityException e) {
                    }
                }
            }
        }
    }

    /**
     * While no reader is connected and NFC is off or HCE is unsupported, the service is parked as
     * Enabled_HCE_not_ready and false is returned with no callback; processPendingHceEnables
     * registers it later. With NFC on and HCE supported, a failed registration throws, and success
     * sets Enabled and sends onServiceEnabled. While a reader is connected, the service is only
     * marked Enabled_HCE_busy and false is returned.
     */
    public synchronized boolean enableAid(long legiCiSysId, BleReader mode) throws ConnectivityException {
        boolean enabled;
        synchronized (this.serviceLock) {
            if (debugEnabled) {
                log("enable AID called");
            }
            AidService service = findService(legiCiSysId, mode);
            if (service == null) {
                throw new ConnectivityException("Service not found");
            }
            if (!isHceConnected()) {
                boolean registered = false;
                if (!isNfcEnabled() || !isHceSupported()) {
                    service.setState(ServiceState.ServiceStateEnabled_HCE_not_ready);
                } else {
                    registered = registerAid(service);
                    if (!registered) {
                        throw new ConnectivityException("Unable to enable service with identifier " + service.getId() + " and mode " + service.getMode());
                    }
                    service.setState(ServiceState.ServiceStateEnabled);
                }
                enabled = registered;
            } else {
                service.setState(ServiceState.ServiceStateEnabled_HCE_busy);
                enabled = false;
            }
            if (enabled && this.callback != null) {
                this.callback.onServiceEnabled(service.getId(), service.getMode());
            }
        }
        // Registering here does not move hceState by itself; this run moves Idle or InitDone to
        // Active through the active-services check.
        recheckStatesAndServices();
        return enabled;
    }

    @Override
    public final IBinder asBinder() {
        return null;
    }

    /**
     * A reader sent an APDU through HceService. The first APDU of a link starts a session: HCE is
     * connected until the link goes down.
     */
    @Override
    public void onApduReceived(byte[] apdu) {
        if (!isHceConnected()) {
            // The new id is stored before the connected flag is set, so the state-change callbacks
            // from the recheck and the host callback below both see the new session's id.
            this.sessionId = UUID.randomUUID();
            setHceConnected(true);
            // Moves Active to Connected, and reports it, on the first APDU of a session only.
            recheckStatesAndServices();
        }
        // The host gets every APDU, including the first one of a session, after the state change
        // has been reported.
        if (this.callback != null) {
            this.callback.onApduReceived(apdu, this.sessionId);
        }
    }

    /**
     * The link to the reader went down; changes held back while it was up are applied now.
     */
    @Override
    public void onDeactivated(int reason) {
        // The flag is cleared before the recheck, so the Connected branch of the state machine
        // sees the link as gone and applies the held-back changes.
        setHceConnected(false);
        recheckStatesAndServices();
        if (this.callback != null) {
            this.callback.onLinkDeactivated(this.sessionId);
        }
    }

    /**
     * Starts HceService and binds to it with flag 1, which is Context.BIND_AUTO_CREATE, then
     * checks the adapter right away. The check does not wait for the asynchronous bind, so the
     * state machine can advance before onServiceConnected runs.
     */
    public void startHceService() {
        Intent intent = new Intent(this.context, HceService.class);
        this.context.startService(intent);
        this.context.bindService(intent, this.hceServiceConnection, 1);
        checkNfcAdapterState();
    }

    /**
     * Returns the value computed once in the constructor; it is not computed again.
     */
    public synchronized boolean isHceSupported() {
        return this.hceSupported;
    }
}
