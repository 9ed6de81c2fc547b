/*
 * Owns the BLE library adapter and the NFC-HCE interface and translates between them and the app
 * layer. Calls from CallbackDispatcher are routed by InterfaceType to one of the two interfaces.
 * Each interface is created lazily and guarded by its own ready flag. In the other direction this
 * object is the library's callback target: each callback converts library enums to app enums and
 * forwards events to the CallbackDispatcher and data to the DataListener. setListeners must run
 * first, since BLE initialisation reads settings and callbacks use both listeners.
 */
package com.telmerex.mobile.sdk.bridge;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.telmerex.mobile.sdk.ble.BleLibraryAdapter;
import com.telmerex.mobile.sdk.connection.InterfaceException;
import com.telmerex.mobile.sdk.connection.InterfaceRegistry;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.hce.HceException;
import com.telmerex.mobile.sdk.hce.HceInterface;
import com.telmerex.mobile.sdk.blelib.BleLibCallback;
import com.telmerex.mobile.sdk.lib.BleConfig;
import com.telmerex.mobile.sdk.lib.BleDevice;
import com.telmerex.mobile.sdk.blelib.BleErrorCode;
import com.telmerex.mobile.sdk.blelib.BleLibException;
import com.telmerex.mobile.sdk.lib.BleReader;
import com.telmerex.mobile.sdk.lib.LibSource;
import com.telmerex.mobile.sdk.blelib.BleLibState;
import com.telmerex.mobile.sdk.status.IdModeSetting;
import com.telmerex.mobile.sdk.status.InterfaceEvent;
import com.telmerex.mobile.sdk.status.InterfaceStatus;
import com.telmerex.mobile.sdk.status.InterfaceType;
import com.telmerex.mobile.sdk.alias.CodecUtil;

import java.util.UUID;

public class InterfaceManager implements BleLibCallback, BleConfig {

    /**
     * Application context handed to both interfaces when they are created.
     */
    private final Context context;

    private BleLibraryAdapter bleInterface;
    private HceInterface hceInterface;

    private CallbackDispatcher listener;
    private DataListener dataListener;
    private InterfaceRegistry settings;

    /**
     * Set only after an interface was created and initialised without throwing. While false, most
     * BLE or HCE operations return their failure result.
     */
    private boolean bleReady;
    private boolean hceReady;

    public InterfaceManager(Context context) {
        this.context = context;
        this.bleReady = false;
        this.hceReady = false;
    }

    /**
     * Any setting other than ProjectIdMode, including Unknown, falls back to MobileAppIdMode.
     */
    private BleReader toLibIdMode(IdModeSetting setting) {
        switch (setting) {
            case ProjectIdMode:
                return BleReader.ProjectIdMode;
            case MobileAppIdMode:
                return BleReader.MobileAppIdMode;
            default:
                return BleReader.MobileAppIdMode;
        }
    }

    /**
     * Inverse of toLibIdMode, except that unmapped library values become Unknown rather than a
     * default mode.
     */
    private IdModeSetting toAppIdMode(BleReader type) {
        switch (type) {
            case ProjectIdMode:
                return IdModeSetting.ProjectIdMode;
            case MobileAppIdMode:
                return IdModeSetting.MobileAppIdMode;
            default:
                return IdModeSetting.Unknown;
        }
    }

    /**
     * Unrecognised roles become UNKNOWN. The transport switches below fall through on UNKNOWN and
     * yield false or do nothing.
     */
    private InterfaceType toTransportType(BleDevice device) {
        switch (device) {
            case BLE_Central:
                return InterfaceType.BLE_CENTRAL;
            case BLE_Peripheral:
                return InterfaceType.BLE_PERIPHERAL;
            case NFC_HCE:
                return InterfaceType.HCE;
            default:
                return InterfaceType.UNKNOWN;
        }
    }

    /**
     * Events from the library's BLE source are reported as BLE_PERIPHERAL, never as BLE_CENTRAL.
     */
    private InterfaceType toTransportTypeFromSource(LibSource source) {
        switch (source) {
            case LibSourceBle:
                return InterfaceType.BLE_PERIPHERAL;
            case LibSourceHce:
                return InterfaceType.HCE;
            default:
                return InterfaceType.UNKNOWN;
        }
    }

    /**
     * One-to-one state mapping; any unmapped library state becomes InterfaceStateUnknown.
     */
    private InterfaceEvent toInterfaceState(BleLibState state) {
        switch (state) {
            case LibStateUnknown:
                return InterfaceEvent.InterfaceStateUnknown;
            case LibStateInitDone:
                return InterfaceEvent.InterfaceStateInitDone;
            case LibStateDisabled:
                return InterfaceEvent.InterfaceStateDisabled;
            case LibStateEnabled:
                return InterfaceEvent.InterfaceStateEnabled;
            case LibStateConnected:
                return InterfaceEvent.InterfaceStateConnected;
            case LibStateDisconnected:
                return InterfaceEvent.InterfaceStateDisconnected;
            case LibStateErrorNotSupported:
                return InterfaceEvent.InterfaceStateErrorNotSupported;
            case LibStateErrorNotActivated:
                return InterfaceEvent.InterfaceStateErrorNotActivated;
            case LibStateErrorGeneral:
                return InterfaceEvent.InterfaceStateErrorGeneral;
            default:
                return InterfaceEvent.InterfaceStateUnknown;
        }
    }

    /**
     * Once bleReady is true the existing adapter is reused. A throw from construction or
     * initialize leaves bleReady false, so the next call retries with a fresh adapter. A missing
     * settings object also throws here.
     */
    private void initBleInterface() {
        try {
            if(!this.bleReady) {
                this.bleInterface = new BleLibraryAdapter();
                this.bleInterface.initialize(this.context, this, this.settings.getRxData());
                this.bleReady = true;
            }
        }
        catch (Exception ignored) {
            this.bleReady = false;
        }
    }

    /**
     * Creates the HCE interface, registers this object as its listener and starts it. The ready
     * flag is set only if start() returns, after which the interface is stopped again, so a
     * successful init leaves HCE stopped. Any failure leaves hceReady false and is retried on the
     * next call.
     */
    private void initHceInterface() {
        try {
            if(!this.hceReady) {
                this.hceInterface = new HceInterface(this.context);
                this.hceInterface.setListener(this);
                this.hceInterface.start();
                this.hceReady = true;
                if(this.hceInterface != null) {
                    this.hceInterface.stop();
                }
            }
        }
        catch (Exception ignored) {
            this.hceReady = false;
        }
    }

    /**
     * Eager initialisation. canSendHce, sendPayload and isDeviceConnected never initialise on
     * their own, so they depend on this or an earlier on-demand init.
     */
    public void init() {
        this.initBleInterface();
        this.initHceInterface();
    }

    /**
     * The library's InterfaceOverload error becomes INTERFACE_OVERLOAD, and every other BLE
     * failure becomes ACTIVATE_INTERFACE_ERROR. HCE never throws: an init failure or HceException
     * just returns false. Unlisted transport types fall through and return false.
     */
    public boolean activate(long ref, IdModeSetting idMode, InterfaceType transportType) throws InterfaceException {
        BleReader libIdMode = toLibIdMode(idMode);

        boolean result = false;
        switch (transportType) {
            case BLE_PERIPHERAL:
                // Initialisation is retried on each activation until it succeeds.
                this.initBleInterface();
                if(!this.bleReady) {
                    throw new InterfaceException(InterfaceStatus.ACTIVATE_INTERFACE_ERROR, "Unable to init BLE interface");
                }
                try {
                    result = this.bleInterface.openSession(ref, BleDevice.BLE_Peripheral, libIdMode);
                } catch (BleLibException e) {
                    if (e.getError() == BleErrorCode.InterfaceOverload) {
                        throw new InterfaceException(InterfaceStatus.INTERFACE_OVERLOAD, "BLE Peripheral interface is started too frequently");
                    }
                    throw new InterfaceException(InterfaceStatus.ACTIVATE_INTERFACE_ERROR, "Activation on BLE Peripheral interface failed");
                }
                break;
            case BLE_CENTRAL:
                this.initBleInterface();
                if(!this.bleReady) {
                    throw new InterfaceException(InterfaceStatus.ACTIVATE_INTERFACE_ERROR, "Unable to init BLE interface");
                }
                try {
                    result =  this.bleInterface.openSession(ref, BleDevice.BLE_Central, libIdMode);
                } catch (BleLibException e) {
                    if (e.getError() == BleErrorCode.InterfaceOverload) {
                        throw new InterfaceException(InterfaceStatus.INTERFACE_OVERLOAD, "BLE Central interface is started too frequently");
                    }
                    throw new InterfaceException(InterfaceStatus.ACTIVATE_INTERFACE_ERROR, "Activation on BLE Central interface failed");
                }
                break;
            // Unlike BLE, an HCE init failure is reported as false rather than as an exception.
            case HCE:
                this.initHceInterface();
                if(!this.hceReady) {
                    return false;
                }
                try {
                    result = this.hceInterface.activate(ref, libIdMode);
                } catch (HceException ignored) {
                }
                break;
        }
        return result;
    }

    /**
     * Reflects only the BLE adapter's readiness; the HCE state plays no part.
     */
    public boolean isReady() {
        this.initBleInterface();
        if(!this.bleReady)
            return false;
        return this.bleInterface.isReady();
    }

    /**
     * BLE deactivation goes through the library's updateSession. Every error, including an init
     * failure, collapses to false.
     */
    public boolean deactivate(long ref, IdModeSetting idMode, InterfaceType transportType) {
        BleReader libIdMode = toLibIdMode(idMode);
        boolean result = false;
        switch (transportType) {
            case BLE_PERIPHERAL:
                this.initBleInterface();
                if(!this.bleReady)
                    return false;
                try {
                    result = this.bleInterface.updateSession(ref, BleDevice.BLE_Peripheral, libIdMode);
                } catch (BleLibException ignored) {}
                break;
            case BLE_CENTRAL:
                this.initBleInterface();
                if(!this.bleReady)
                    return false;
                try {
                    result = this.bleInterface.updateSession(ref, BleDevice.BLE_Central, libIdMode);
                } catch (BleLibException ignored) {}
                break;
            case HCE:
                this.initHceInterface();
                if(!this.hceReady) {
                    return false;
                }
                try {
                    result = this.hceInterface.deactivate(ref, libIdMode);
                } catch (HceException ignored) {
                }
                break;
        }
        return result;
    }

    /**
     * Each interface is stopped in its own try block, so a BLE shutdown failure does not prevent
     * HCE from being stopped. The ready flags are not reset, so later calls reuse the same objects
     * instead of re-initialising.
     */
    public void shutdown() {
        try {
            if (this.bleInterface != null) {
                this.bleInterface.shutdown();
            }
        }
        catch (Exception ignored) {}
        try {
            if (this.hceInterface != null) {
                this.hceInterface.stop();
            }
        }
        catch (Exception ignored) {}
    }

    /**
     * Only reported upward when the registry's unbind returns true for this device; otherwise the
     * discovery is ignored.
     */
    @Override
    public void onDeviceFound(UUID deviceId, BleDevice bleRole) {
        InterfaceType transportType = this.toTransportType(bleRole);
        if(this.settings.unbind(transportType, deviceId)) {
            this.listener.onDeviceFound(transportType, deviceId);
        }
    }

    /**
     * Connection attempts are not reported upward.
     */
    @Override
    public void onConnecting(UUID deviceId, BleDevice bleRole) {

    }

    @Override
    public void onHceActivated(LibSource source, long ref, BleReader idMode) {
        InterfaceType transportType = this.toTransportTypeFromSource(source);
        IdModeSetting modeSetting = this.toAppIdMode(idMode);
        this.listener.onActivated(ref, modeSetting, transportType);
    }

    /**
     * Only the role is converted here; the payload itself is decoded by CallbackDispatcher.
     */
    @Override
    public void onAdvertisement(BleDevice bleRole, byte[] data, boolean telmerexTlv, long ref, int rssi, int fwVersion, UUID deviceUuid, BluetoothDevice device) {
        InterfaceType transportType = this.toTransportType(bleRole);
        this.listener.onAdvertisement(data, telmerexTlv, ref, rssi, fwVersion, deviceUuid, device, transportType);
    }

    @Override
    public void onHceDeactivated(LibSource source, long ref, BleReader idMode) {
        InterfaceType transportType = this.toTransportTypeFromSource(source);
        IdModeSetting modeSetting = this.toAppIdMode(idMode);
        this.listener.onDeactivated(ref, modeSetting, transportType);
    }

    /**
     * Incoming data bypasses CallbackDispatcher and goes directly to the DataListener.
     */
    @Override
    public void onBleDataReceived(BleDevice bleRole, long ref, BleReader idMode, byte[] data, UUID uuid) {
        InterfaceType transportType = this.toTransportType(bleRole);
        IdModeSetting modeSetting = this.toAppIdMode(idMode);
        this.dataListener.onDataReceived(ref, modeSetting, transportType, uuid, data);
    }

    @Override
    public void onBleInterfaceState(BleDevice bleRole, BleLibState state) {
        InterfaceType transportType = this.toTransportType(bleRole);
        InterfaceEvent confState = this.toInterfaceState(state);
        this.listener.onInterfaceState(transportType, confState);
    }

    /**
     * Synchronous exchange: the DataListener's return value is handed back to the library as the
     * reply bytes.
     */
    @Override
    public byte[] exchangeBleData(BleDevice bleRole, long ref, BleReader idMode, byte[] data, UUID uuid) {
        InterfaceType transportType = this.toTransportType(bleRole);
        IdModeSetting modeSetting = this.toAppIdMode(idMode);
        return this.dataListener.exchangeData(ref, modeSetting, transportType, uuid, data);
    }

    @Override
    public void onHceDataReceived(LibSource source, long ref, BleReader idMode, byte[] data, UUID transportId) {
        InterfaceType transportType = this.toTransportTypeFromSource(source);
        IdModeSetting modeSetting = this.toAppIdMode(idMode);
        this.dataListener.onDataReceived(ref, modeSetting, transportType, transportId, data);
    }

    @Override
    public void onBleActivated(BleDevice bleRole, long ref, BleReader idMode) {
        InterfaceType transportType = this.toTransportType(bleRole);
        IdModeSetting modeSetting = this.toAppIdMode(idMode);
        this.listener.onActivated(ref, modeSetting, transportType);
    }

    @Override
    public void onBleDeactivated(BleDevice bleRole, long ref, BleReader idMode) {
        InterfaceType transportType = this.toTransportType(bleRole);
        IdModeSetting modeSetting = this.toAppIdMode(idMode);
        this.listener.onDeactivated(ref, modeSetting, transportType);
    }

    /**
     * Timeout and AbortedByApp keep the library's message in their own status. Every other error
     * becomes GENERAL_ERROR, and its message is dropped.
     */
    @Override
    public void onConnectionError(BleErrorCode error, String message, UUID transportId, BleDevice bleRole) {
        InterfaceType transportType = this.toTransportType(bleRole);
        ErrorInfo errorInfo;
        if(error == BleErrorCode.Timeout)
            errorInfo = CodecUtil.createError(InterfaceStatus.CONNECTION_FAILED_TIMEOUT, message);
        else if(error == BleErrorCode.AbortedByApp)
            errorInfo = CodecUtil.createError(InterfaceStatus.CONNECTION_FAILED_ABORTED_BY_APP, message);
        else
            errorInfo = CodecUtil.createError(InterfaceStatus.GENERAL_ERROR);
        this.listener.onError(errorInfo, transportType, transportId);
    }

    @Override
    public void onHceInterfaceState(LibSource source, BleLibState state) {
        InterfaceType transportType = this.toTransportTypeFromSource(source);
        InterfaceEvent confState = this.toInterfaceState(state);
        this.listener.onInterfaceState(transportType, confState);
    }

    /**
     * Must be called before init and before any callback arrives. BLE init reads settings, and the
     * callbacks use listener and dataListener without null checks.
     */
    public void setListeners(CallbackDispatcher listener, DataListener dataListener, InterfaceRegistry settings) {
        this.listener = listener;
        this.dataListener = dataListener;
        this.settings = settings;
    }

    /**
     * Only the HCE transport does anything here; other types return without effect. When HCE is
     * not ready, the payload is still passed to the HCE interface's sendPayload. It is also
     * delivered to the DataListener as if it had been received.
     */
    public void sendPayload(InterfaceType transportType, long ref, IdModeSetting idMode, UUID transportId, byte[] data) {
        BleReader modeSetting = this.toLibIdMode(idMode);
        boolean hce_didnt_work = false;
        if (transportType == InterfaceType.HCE) {
            hce_didnt_work = !this.hceReady;
            this.hceInterface.sendPayload(ref, modeSetting, data);
        }
        // Fallback for HCE only
        if(hce_didnt_work) {
            this.dataListener.onDataReceived(ref, idMode, transportType, transportId, data);
        }
    }

    /**
     * BLE transports count as activated without consulting the library; only HCE is actually
     * checked. For HCE, an init failure throws, while an HceException yields false.
     */
    public boolean checkActivation(long ref, IdModeSetting idMode, InterfaceType transportType) throws InterfaceException {
        BleReader modeSetting = this.toLibIdMode(idMode);
        boolean result = false;
        switch (transportType) {
            case BLE_PERIPHERAL:
            case BLE_CENTRAL:
                result = true;
                break;
            case HCE:
                this.initHceInterface();
                if(!this.hceReady) {
                    throw new InterfaceException(InterfaceStatus.ACTIVATE_INTERFACE_ERROR, "Unable to init NFC-HCE interface");
                }
                try {
                    result = this.hceInterface.checkActivation(ref, modeSetting);
                } catch (HceException ignored) {
                }
                break;
        }
        return result;
    }

    /**
     * Triggers lazy initialisation of the matching interface before asking whether it is active;
     * an init failure yields false.
     */
    public boolean isInterfaceAvailable(InterfaceType transportType) {
        boolean result = false;
        switch (transportType) {
            case BLE_PERIPHERAL:
                this.initBleInterface();
                if(!this.bleReady)
                    return false;
                result = this.bleInterface.isActive(BleDevice.BLE_Peripheral);
                break;
            case BLE_CENTRAL:
                this.initBleInterface();
                if(!this.bleReady)
                    return false;
                result = this.bleInterface.isActive(BleDevice.BLE_Central);
                break;
            case HCE:
                this.initHceInterface();
                if(!this.hceReady)
                    return false;
                result = this.hceInterface.isReady();
                break;
        }
        return result;
    }

    /**
     * Relies on the BLE adapter having been created by an earlier call. Library errors are
     * reported as not connected.
     */
    public boolean isDeviceConnected(UUID peripheralUUID) {
        try {
            return this.bleInterface.isConnected(peripheralUUID);
        } catch (BleLibException e) {
            return false;
        }
    }

    /**
     * Only HCE is checked, and no initialisation is attempted. This returns false until an earlier
     * call has made HCE ready.
     */
    public boolean canSendHce(long ref, IdModeSetting idMode, InterfaceType transportType) {
        BleReader modeSetting = this.toLibIdMode(idMode);
        boolean result = false;
        switch (transportType) {
            case HCE:
                if(!this.hceReady)
                    return false;
                try {
                    result = this.hceInterface.canSendHce(ref, modeSetting);
                } catch (HceException ignored) {
                }
                break;
        }
        return result;
    }

}
