package com.telmerex.mobile.sdk.deviceinfo;

import android.os.Build;

import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.core.SdkRequestException;
import com.telmerex.mobile.sdk.types.DeviceInfoRecord;

import java.util.Objects;

/**
 * Keeps the device information waiting for the backend: one queued record, merged from every
 * record stored since the last upload, and the record of the upload in flight.
 */
public class DeviceInfoManager {

    private final SdkController controller;
    private final Object lock = new Object();
    private DeviceInfoRecord queued;
    private DeviceInfoRecord inFlight;

    public DeviceInfoManager(SdkController controller) {
        this.controller = controller;
    }

    /**
     * The phone's current device information. It is marked updated when it differs from what
     * storage holds as acknowledged by the backend.
     */
    public DeviceInfoRecord getRecord() throws DeviceInfoException {
        try {
            DeviceInfoRecord record = new DeviceInfoRecord(controller.getDeviceId(), controller.getLastMessage(),
                    Build.MODEL, Build.VERSION.RELEASE, controller.getSettings(), controller.getToken(),
                    controller.getFileStatus(), controller.getDeviceInfo(), controller.getStateMachine());
            // A difference in any one of these five fields marks the record updated;
            // Objects.equals treats two nulls as equal.
            record.setUpdated(!Objects.equals(record.getDeviceId(), controller.getStatusCode())
                    || !Objects.equals(record.getFirmware(), controller.getSerialNumber())
                    || !Objects.equals(record.getModel(), controller.getStatusString())
                    || !Objects.equals(record.getRegion(), controller.getVersion())
                    || record.getSecurityCategory() != controller.getSettingsState());
            return record;
        } catch (SdkRequestException e) {
            throw new DeviceInfoException(e.getError());
        }
    }

    public void storeRecord(DeviceInfoRecord record) {
        synchronized (lock) {
            // Every stored record is folded into the single queued one instead of being kept
            // apart.
            queued = DeviceInfoRecord.merge(queued, record);
        }
    }

    /**
     * Sends the queued record unless an upload is in flight. A failed hand-off queues it again.
     */
    public void flush() throws DeviceInfoException {
        DeviceInfoRecord record;
        synchronized (lock) {
            // Only one upload at a time; records stored meanwhile wait in queued.
            if (inFlight != null || queued == null) {
                return;
            }
            record = queued;
            // Moved to inFlight under the lock, so a concurrent flush finds nothing left to send.
            inFlight = record;
            queued = null;
        }
        try {
            // Sent outside the lock, so storeRecord is not blocked during the hand-off.
            controller.storeKey(record);
        } catch (SdkRequestException e) {
            synchronized (lock) {
                // Skipped when takePending or clear has ended this upload in the meantime, so a
                // record they dropped is not brought back.
                if (inFlight == record) {
                    inFlight = null;
                    // The failed record is merged with whatever was stored since the hand-off.
                    queued = DeviceInfoRecord.merge(record, queued);
                }
            }
            throw new DeviceInfoException(e.getError());
        }
    }

    /**
     * The queued record, or null.
     */
    public DeviceInfoRecord getPending() throws DeviceInfoException {
        // Returns queued only; the record in flight is not included.
        synchronized (lock) {
            return queued;
        }
    }

    /**
     * Ends the upload in flight and returns its record, or null when none is in flight.
     */
    public DeviceInfoRecord takePending() {
        synchronized (lock) {
            // Leaves queued as it is, so records stored since wait for the next flush.
            DeviceInfoRecord record = inFlight;
            inFlight = null;
            return record;
        }
    }

    public void requeueRecord(DeviceInfoRecord record) {
        synchronized (lock) {
            // Merged with what was stored since; inFlight is untouched, so flush still waits while
            // an upload is in flight.
            queued = DeviceInfoRecord.merge(record, queued);
        }
    }

    public void clear() {
        synchronized (lock) {
            // A flush whose hand-off fails after this finds inFlight changed and does not requeue.
            queued = null;
            inFlight = null;
        }
    }
}
