package com.telmerex.mobile.sdk.connection;

import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.bridge.CallbackDispatcher;
import com.telmerex.mobile.sdk.status.Command2;
import com.telmerex.mobile.sdk.status.IdModeSetting;
import com.telmerex.mobile.sdk.status.InterfaceStatus;
import com.telmerex.mobile.sdk.status.InterfaceType;
import com.telmerex.mobile.sdk.status.ReaderConnection;
import com.telmerex.mobile.sdk.storage.FileStorage;
import com.telmerex.mobile.sdk.storage.StorageException;

import java.util.ArrayList;

/**
 * The InterfaceController class connects the file storage, the callback dispatcher and the
 * interface registry. It activates and deactivates the communication interfaces (BLE peripheral,
 * BLE central and HCE), forwards APDU data to the connection contexts and manages the reader
 * connections. Errors are always reported as synchronous exception.
 */
public class InterfaceController {
    // Used Objects
    private final CallbackDispatcher linkControl;
    private final InterfaceRegistry registry;
    private final FileStorage fileStorage;

    /**
     * Creates a new instance of the InterfaceController class.
     *
     * @param storage           instance of @link{com.telmerex.mobile.sdk.storage.FileStorage} class
     * @param link              instance of callback dispatcher class
     * @param interfaceRegistry instance of interface registry class
     */
    public InterfaceController(FileStorage storage,
                               CallbackDispatcher link,
                               InterfaceRegistry interfaceRegistry) {
        this.fileStorage = storage;
        this.linkControl = link;
        this.registry = interfaceRegistry;
    }

    /**
     * Returns the registered reader connection
     *
     * @param idRef APDU buffer identifying the reader connection
     * @return ReaderConnection
     * @throws InterfaceException if no connection is registered or a general error occurred
     */
    public ReaderConnection getConnection(ApduBuffer idRef) throws InterfaceException {
        try {
            ReaderConnection element = registry.getConnection(idRef);

            if (element == null) {
                throw new InterfaceException(InterfaceStatus.FILE_NOT_FOUND);
            }
            return element;

        } catch (InterfaceException interfaceException) {
            // Throws a new copy of the missing-entry exception so the outer catch does not change
            // its status into a general error.
            throw new InterfaceException(interfaceException.getErrorCode(), interfaceException.getDetailMessage());
        } catch (Exception e) {
            // Any other runtime failure during the lookup is reported as a general error.
            throw new InterfaceException(InterfaceStatus.GENERAL_ERROR);
        }
    }

    /**
     * Closes the file storage, clears all reader connections and the receive data and
     * deactivates all interfaces.
     *
     * @throws InterfaceException is thrown if closing the file storage fails
     */
    public void close() throws InterfaceException {
        // Pending storage operations are cancelled before the close.
        fileStorage.cancelOperations();

        try {
            fileStorage.close();
        } catch (Exception e) {
            throw new InterfaceException(InterfaceStatus.GENERAL_ERROR, e.getLocalizedMessage());
        } finally {
            // The connections, receive data and interfaces are cleaned up even when closing the
            // storage fails.
            registry.clearConnections();
            registry.setRxData(new byte[0]);

            linkControl.deactivateAll();
        }

    }

    /**
     * Registers a new or connected interface to there references
     *
     * @param apduReference transfer handle for interface connection
     * @param isBle         flag to indicate communication interface
     * @param isPresent     flag to indicate whether the secure element is present or not
     * @param isConnected   flag to indicate whether the secure element is connected or not
     * @throws InterfaceException in case a general error occurred
     */
    public void registerConnection(ApduBuffer apduReference, boolean isBle, boolean isPresent, boolean isConnected) throws InterfaceException {
        try {
            registry.addConnection(apduReference, isBle, isPresent, isConnected);
        } catch (Exception e) {
            throw new InterfaceException(InterfaceStatus.GENERAL_ERROR);
        }
    }

    /**
     * Sets pointer to Rx data from other memory segment
     *
     * @param local byte array of static receive data
     */
    public void setRxData(byte[] local) {
        registry.setRxData(local);
    }

    /**
     * Enqueues a byte array within the TX through buffer
     *
     * @param apduData     byte array containing APDU command
     * @param handleAction task type to execute
     * @param socType      interface type of reader connection
     * @throws InterfaceException if the interface is invalid or enqueuing fails
     */
    public void transmit(byte[] apduData, Command2 handleAction, InterfaceType socType) throws InterfaceException {
        try {
            ConnectionContext target = registry.getInterface(socType);
            if (target == null) {
                throw new InterfaceException(InterfaceStatus.GENERAL_ERROR, "Invalid RfInterface");
            }

            // Empty APDUs are ignored without error, and a null array throws a
            // NullPointerException that is not wrapped.
            if (apduData.length > 0) {
                target.enqueuePayload(handleAction, apduData);
            }
        } catch (ConnectionException connException) {
            throw new InterfaceException(connException.getErrorCode(), connException.getLocalizedMessage());
        }
    }

    /**
     * Activates one communication interface
     *
     * @param massId        sequence number of the interface request
     * @param idMode        type of ID transferred to the reader
     * @param interfaceType enumerate to identify BLE or HCE interface
     * @return true if the interface is active
     * @throws InterfaceException error while activating the interface
     */
    public boolean activate(long massId, IdModeSetting idMode, InterfaceType interfaceType) throws InterfaceException {
        if (interfaceType == InterfaceType.BLE_PERIPHERAL) {
            if (!linkControl.isActivated(massId, idMode, InterfaceType.BLE_PERIPHERAL)) {
                // toggleInterface is called only after the interface was seen as inactive, and the
                // state is read again afterwards to confirm that the toggle activated it.
                linkControl.activate(massId, idMode, InterfaceType.BLE_PERIPHERAL);
                if (!linkControl.isActivated(massId, idMode, InterfaceType.BLE_PERIPHERAL)) {
                    throw new InterfaceException(InterfaceStatus.ACTIVATE_INTERFACE_ERROR, "Activation on BLE_PERIPHERAL failed");
                }
            }
            return true;
        } else if (interfaceType == InterfaceType.BLE_CENTRAL) {
            if (!linkControl.isActivated(massId, idMode, InterfaceType.BLE_CENTRAL)) {
                linkControl.activate(massId, idMode, InterfaceType.BLE_CENTRAL);
                if (!linkControl.isActivated(massId, idMode, InterfaceType.BLE_CENTRAL)) {
                    throw new InterfaceException(InterfaceStatus.ACTIVATE_INTERFACE_ERROR, "Activation on BLE_CENTRAL failed");
                }
            }
            return true;
        } else if (interfaceType == InterfaceType.HCE) {
            if (!linkControl.isActivated(massId, idMode, InterfaceType.HCE)) {
                // activate puts the AID on the HCE filter before enabling it. isEnabled, true only
                // while a reader has selected the AID, is read here and discarded.
                linkControl.isEnabled(massId, idMode, InterfaceType.HCE);

                linkControl.activate(massId, idMode, InterfaceType.HCE);
                if (!linkControl.isActivated(massId, idMode, InterfaceType.HCE)) {
                    throw new InterfaceException(InterfaceStatus.ACTIVATE_INTERFACE_ERROR, "Activation on HCE interface failed");
                }
            }

            return linkControl.isActivated(massId, idMode, InterfaceType.HCE);
        } else {
            throw new InterfaceException(InterfaceStatus.ACTIVATE_INTERFACE_ERROR, "Unknown interface");
        }
    }

    /**
     * Checks if an interface is already activated
     *
     * @param interfaceType interface type enumeration to identify
     * @return true if connected, else false
     */
    public boolean isActive(InterfaceType interfaceType) {
        boolean connected;
        connected = linkControl.isConnected(interfaceType);

        return connected;
    }

    /**
     * Returns the list provided by the file storage.
     *
     * @return list of entries from the file storage
     * @throws InterfaceException if the file storage cannot be read
     */
    public ArrayList listReaders() throws InterfaceException {
        try {
            return fileStorage.listFiles();
        } catch (StorageException stex) {
            throw new InterfaceException(InterfaceStatus.GENERAL_ERROR, stex.getLocalizedMessage());
        }
    }

    /**
     * Sets pointer to TX data from other memory segment
     *
     * @param local byte array of static command data
     */
    public void setTxData(byte[] local) {
        registry.setTxData(local);
    }

    /**
     * Deactivates one communication interface
     *
     * @param storeHandle sequence number of the interface request
     * @param idMode      type of ID transferred to the reader
     * @param smState     enumerate to match BLE or HCE
     * @return true if the interface was deactivated, false if it stays active
     * @throws InterfaceException error while deactivating the interface
     */
    public boolean deactivate(long storeHandle, IdModeSetting idMode, InterfaceType smState) throws InterfaceException {
        if (smState == InterfaceType.BLE_PERIPHERAL) {
            // Check if session is running

            ConnectionContext context = registry.getInterface(InterfaceType.BLE_PERIPHERAL);

            // A running session with the same sequence number and ID mode keeps the interface
            // active. The context is marked opened and false is returned.
            if (context.isSuspended() && context.getSequenceNumber() == storeHandle && context.getProtocol() == idMode) {
                context.setFileOpened(true); // Keep control layer active
                return false;
            }
            // Deactivate interface
            boolean result = linkControl.deactivate(storeHandle, idMode, InterfaceType.BLE_PERIPHERAL);
            if (!result) {
                throw new InterfaceException(InterfaceStatus.DEACTIVATE_INTERFACE_ERROR, "Deactivation on BLE peripheral interface failed");
            }

            return result;
        } else if (smState == InterfaceType.BLE_CENTRAL) {
            // Check if session is running
            ConnectionContext context = registry.getInterface(InterfaceType.BLE_CENTRAL);
            if (context.isSuspended() && context.getSequenceNumber() == storeHandle && context.getProtocol() == idMode) {
                context.setFileOpened(true); // Keep control layer active
                return false;
            }
            // Deactivate interface
            boolean result = linkControl.deactivate(storeHandle, idMode, InterfaceType.BLE_CENTRAL);
            if (!result) {
                throw new InterfaceException(InterfaceStatus.DEACTIVATE_INTERFACE_ERROR, "Deactivation on BLE central interface failed");
            }

            return result;
        } else if (smState == InterfaceType.HCE) {
            // Check if session is running
            ConnectionContext context = registry.getInterface(InterfaceType.HCE);
            if (context.isSuspended() && context.getSequenceNumber() == storeHandle && context.getProtocol() == idMode) {
                context.setFileOpened(true); // Keep control layer active
                return false;
            } else {
                // Deactivate interface
                boolean request = linkControl.isActivated(storeHandle, idMode, InterfaceType.HCE);
                if (!request) {
                    return false;
                }

                request = linkControl.deactivate(storeHandle, idMode, InterfaceType.HCE);
                if (!request) {
                    throw new InterfaceException(InterfaceStatus.DEACTIVATE_INTERFACE_ERROR, "Deactivation on HCE interface failed");
                }

                return request;
            }
        } else {
            throw new InterfaceException(InterfaceStatus.DEACTIVATE_INTERFACE_ERROR, "Unknown interface");
        }
    }

    /**
     * Checks if secure element is ready for secure communication
     *
     * @return true if device is in ready state, else false
     */
    public boolean isReady() {
        return linkControl.isReady();
    }
}
