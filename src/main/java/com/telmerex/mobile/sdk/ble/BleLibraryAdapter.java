/*
 * Bridges a BLE core and a library callback. initialize creates a BleCore and registers this
 * adapter with it as the ReaderCallback; the query and session methods then delegate to that core,
 * and the callback methods translate core events into calls on the BleLibCallback given to
 * initialize. initialize, shutdown, openSession, updateSession and isConnected run under a
 * single-permit semaphore, so only one of them reaches the core at a time. Exceptions other than
 * BleLibException are wrapped as GeneralError and rethrown unchecked through SneakyThrows.
 * initialize must run first, because core and lib start as null.
 */
package com.telmerex.mobile.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.SparseArray;

import com.telmerex.mobile.sdk.callback.BleCore;
import com.telmerex.mobile.sdk.callback.ReaderCallback;
import com.telmerex.mobile.sdk.lib.BleDevice;
import com.telmerex.mobile.sdk.blelib.BleErrorCode;
import com.telmerex.mobile.sdk.lib.BleReader;
import com.telmerex.mobile.sdk.blelib.BleLibCallback;
import com.telmerex.mobile.sdk.blelib.BleLibException;
import com.telmerex.mobile.sdk.blelib.BleLibState;
import com.telmerex.mobile.sdk.blestate.BleFailureReason;
import com.telmerex.mobile.sdk.blestate.BleState;
import com.telmerex.mobile.sdk.ble2.BleService;
import com.telmerex.mobile.sdk.ifacedata.RuntimeConfig;

import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

public class BleLibraryAdapter implements ReaderCallback {
    private Context context = null;
    private BleCore core = null;
    private BleLibCallback lib = null;
    /**
     * Single permit shared by the guarded methods. Each one acquires it before its try block and
     * releases it in finally, so a failure inside the core still frees the permit.
     */
    private final Semaphore lockSemaphore = new Semaphore(1);

    /**
     * Waits at most 1000 ms for the permit. On timeout or interruption it throws a GeneralError,
     * and the caller then never enters the try block that would release a permit it does not hold.
     */
    private void acquireLock() throws BleLibException {
        try {
            if (false == this.lockSemaphore.tryAcquire(1000L, TimeUnit.MILLISECONDS)) {
                throw new BleLibException(BleErrorCode.GeneralError, "Error while getting the ble lib lock, timeout!");
            }

        } catch (Exception e) {
            throw new BleLibException(BleErrorCode.GeneralError, e);
        }
    }

    private void releaseLock() throws BleLibException {
        try {
            this.lockSemaphore.release();
        } catch (Exception e) {
            throw new BleLibException(BleErrorCode.GeneralError, e);
        }
    }

    /**
     * context and lib are stored before the lock is taken, so lib is set before the core is given
     * this adapter as its callback. The key and RuntimeConfig.get() pass straight through to
     * BleCore.initialize.
     */
    @SneakyThrows
    public void initialize(Context context, BleLibCallback lib, byte[] key) {
        this.context = context;
        this.lib = lib;

        // Lock
        acquireLock();

        try {
            this.core = new BleCore();
            this.core.initialize(this.context, this, key, RuntimeConfig.get());
        } catch (BleLibException bleLibException) {
            throw bleLibException;
        } catch (Exception e) {
            throw new BleLibException(BleErrorCode.GeneralError, e);
        } finally {
            // Unlock
            releaseLock();
        }
    }

    /**
     * If initialize has not run, core is null here; the resulting NullPointerException is caught
     * below and rethrown as a GeneralError.
     */
    @SneakyThrows
    public void shutdown() {
        // Lock
        acquireLock();

        try {
            this.core.shutdown();
        } catch (BleLibException bleLibException) {
            throw bleLibException;
        } catch (Exception e) {
            throw new BleLibException(BleErrorCode.GeneralError, e);
        } finally {
            // Unlock
            releaseLock();
        }
    }

    /**
     * Not guarded by the lock, so it reads the core state without waiting on a concurrent session
     * call.
     */
    public boolean isReady() {
        return this.core.isReady();
    }

    /**
     * Returns the core's result unchanged. Because the lock is held for the whole core call, an
     * open and an update never run at the same time.
     */
    @SneakyThrows
    public boolean openSession(long handleId, BleDevice bleDevice, BleReader ifCfg) {
        // Lock
        acquireLock();

        try {
            return this.core.openSession(handleId, bleDevice, ifCfg);

        } catch (BleLibException bleLibException) {
            throw bleLibException;
        } catch (Exception e) {
            throw new BleLibException(BleErrorCode.GeneralError, e);
        } finally {
            // Unlock
            releaseLock();
        }
    }

    @SneakyThrows
    public boolean updateSession(long handleId, BleDevice bleDevice, BleReader ifCfg) {
        // Lock
        acquireLock();

        try {
            return this.core.updateSession(handleId, bleDevice, ifCfg);

        } catch (BleLibException bleLibException) {
            throw bleLibException;
        } catch (Exception e) {
            throw new BleLibException(BleErrorCode.GeneralError, e);
        } finally {
            // Unlock
            releaseLock();
        }
    }

    @SneakyThrows
    public boolean isConnected(UUID serviceUUID) {
        // Lock
        acquireLock();

        try {
            return this.core.isConnected(serviceUUID);

        } catch (BleLibException bleLibException) {
            throw bleLibException;
        } catch (Exception e) {
            throw new BleLibException(BleErrorCode.GeneralError, e);
        } finally {
            // Unlock
            releaseLock();
        }
    }

    /**
     * Like isReady, this bypasses the lock.
     */
    public boolean isActive(BleDevice bleDevice) {
        return this.core.isActive(bleDevice);
    }

    /**
     * Filters advertisements before forwarding them. Any failed check throws a bare Exception, and
     * the catch at the end turns that into a silent return.
     */
    @Override
    public void onScanResult(BleDevice bleDevice, SparseArray scanRecord, boolean isScanRecordPayloadValid, long scanTimestamp, int scanSignalStrength, int scanFlags, UUID serviceUUID, BluetoothDevice btDevice) {
        try {
            // ++++++++++++++++++++++
            // Check object identifier
            // ++++++++++++++++++++++

            if (null == serviceUUID) {
                throw new Exception();
            }

            // +++++++++++++++++++++++++
            // Check RF signal strength
            // +++++++++++++++++++++++++

            if (126 < scanSignalStrength) {
                // Anything above 126 is dropped: a strength of 126 passes, 127 does not.
                throw new Exception();
            }

            // +++++++++++++++++++++++++
            // Check scan record payload
            // +++++++++++++++++++++++++

            byte[] payload = null;

            // Check the scan record itself
            if (0 == scanTimestamp) {
                // Check if timestamp is available
                throw new Exception();
            }

            // Check corner cases
            if (isScanRecordPayloadValid) {
                if (null == scanRecord) {
                    // -> Payload is valid, but scan record is not available
                    throw new Exception();
                }

                // Get the payload of the scan record for AD type 0x0A5B
                payload = (byte[]) scanRecord.get(0x0A5B);

                if (null == payload) {
                    // -> Payload is valid, but not available in the scan record
                    throw new Exception();
                }

                // A 20-byte payload passes; 21 bytes or more is dropped.
                if (20 < payload.length) {
                    // -> Payload is valid, but exceeds the maximum length
                    throw new Exception();
                }
            } else {
                // The payload is empty
                payload = new byte[]{}; // Conversion to empty byte array (instead of 'null')
            }

            // Process
            this.lib.onAdvertisement(bleDevice, payload, isScanRecordPayloadValid, scanTimestamp, scanSignalStrength, scanFlags, serviceUUID, btDevice);

        } catch (Exception e) {
            // Every rejection ends here without a report, and so does any exception thrown by
            // lib.onAdvertisement itself.
            return;
        }
    }

    /**
     * Only Timeout and AbortByApp keep a specific code. Every other reason, including null, is
     * reported as GeneralError.
     */
    @Override
    public void onError(UUID sessionKey, BleDevice bleDevice, BleFailureReason reason, String infoMsg) {
        BleErrorCode notificationType = null;

        if (reason == BleFailureReason.Timeout) {
            notificationType = BleErrorCode.Timeout;
        } else if (reason == BleFailureReason.AbortByApp) {
            notificationType = BleErrorCode.AbortedByApp;
        } else {
            notificationType = BleErrorCode.GeneralError;
        }

        this.lib.onConnectionError(notificationType, infoMsg, sessionKey, bleDevice);
    }

    /**
     * A disconnect is reported to lib through onDeviceFound, with the same service UUID and
     * device.
     */
    @Override
    public void onDeviceDisconnected(UUID serviceUUID, BleDevice bleDevice) {
        this.lib.onDeviceFound(serviceUUID, bleDevice);
    }

    @Override
    public void onDeviceConnected(UUID serviceUUID, BleDevice bleDevice) {
        this.lib.onConnecting(serviceUUID, bleDevice);
    }

    @Override
    public void onCharacteristicWrite(BleService uuids, byte[] value, UUID serviceUUID) {
        this.lib.onBleDataReceived(uuids.getInterfaceType(), uuids.getServiceId(), uuids.getMode(), value, serviceUUID);
    }

    /**
     * Returns lib's reply for the read. If exchangeBleData throws, the exception is discarded and
     * the core receives null.
     */
    @Override
    public byte[] onCharacteristicRead(BleService uuids, byte[] value, UUID serviceUUID) {
        byte[] result = null;

        try {
            result = this.lib.exchangeBleData(uuids.getInterfaceType(), uuids.getServiceId(), uuids.getMode(), value, serviceUUID);
        } catch (Exception e) {
        }

        return result;
    }

    @Override
    public void onCharacteristicSubscribed(BleService uuids) {
        this.lib.onBleActivated(uuids.getInterfaceType(), uuids.getServiceId(), uuids.getMode());
    }

    @Override
    public void onCharacteristicUnsubscribed(BleService uuids, boolean isCharValid) {
        // Subscriptions are always reported, but an unsubscribe with an invalid characteristic
        // reaches lib as nothing at all.
        if (!isCharValid) return;
        this.lib.onBleDeactivated(uuids.getInterfaceType(), uuids.getServiceId(), uuids.getMode());
    }

    /**
     * Collapses core states into library states. Advertising and Scanning both become
     * LibStateEnabled, Idle becomes LibStateDisabled, and NotAuthorized shares
     * LibStateErrorGeneral with any state that is not listed.
     */
    @Override
    public void onStateChanged(BleDevice bleDevice, BleState bleConnectionEvent) {
        BleLibState lEvent;

        switch (bleConnectionEvent) {
            case Unknown:
                lEvent = BleLibState.LibStateUnknown;
                break;
            case InitDone:
                lEvent = BleLibState.LibStateInitDone;
                break;
            case Idle:
                lEvent = BleLibState.LibStateDisabled;
                break;
            case Advertising:
                lEvent = BleLibState.LibStateEnabled;
                break;
            case Scanning:
                lEvent = BleLibState.LibStateEnabled;
                break;
            case NotActivated:
                lEvent = BleLibState.LibStateErrorNotActivated;
                break;
            case NotSupported:
                lEvent = BleLibState.LibStateErrorNotSupported;
                break;
            case NotAuthorized:
                lEvent = BleLibState.LibStateErrorGeneral;
                break;
            default:
                lEvent = BleLibState.LibStateErrorGeneral;
                break;
        }

        this.lib.onBleInterfaceState(bleDevice, lEvent);
    }
}
