package com.telmerex.mobile.sdk.connection;

import com.telmerex.mobile.sdk.bridge.LcTypes.DeviceState;
import com.telmerex.mobile.sdk.bridge.LcTypes.KeyType;
import com.telmerex.mobile.sdk.buffer.ResponseBuffer;
import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.status.Command2;
import com.telmerex.mobile.sdk.status.IdModeSetting;
import com.telmerex.mobile.sdk.status.InterfaceStatus;
import com.telmerex.mobile.sdk.status.InterfaceType;
import com.telmerex.mobile.sdk.error.SdkException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Per-connection state for one interface type; equality and hash depend only on the interface
 * type, so two contexts of the same type are equal whatever their state.
 */
public class ConnectionContext {

    private final InterfaceType connectionType;					// Connection type (BLE peripheral, BLE central, HCE, LC)
    /**
     * Guards state, aborted, processing, queued, queueTicket, lastActivity, fileSelection and
     * pendingCommands; the other flags are read and written without it.
     */
    private final Object stateLock;

    // common settings
    private IdModeSetting protocol;
    private int retryCount;									// Holds the retry count
    private byte[] header;
    private long queueTicket;								// Time when the context was put to queue
    private ResponseBuffer responseBuffer = null;

    // internals to maintain the communication state
    private UUID sessionId;
    private boolean responsePending;						// Response has not been returned to the caller
    private boolean aborted;
    private boolean suspended;
    private boolean queued;									// Context has been put to queue waiting for a free device
    private long lastActivity;
    private boolean processing;
    private boolean stopped;
    private boolean finished;

    // fields for data exchange for all connection types
    private LinkedList pendingCommands;						// Holds the data of the command

    /**
     * Every queue and the tag buffer must be created before resetContext runs, because
     * resetContext clears them; its null checks only matter for calls before construction
     * finishes.
     */
    public ConnectionContext(InterfaceType connectionType) throws SdkException {
        this.connectionType = connectionType;
        stateLock = new Object();
        sequenceNumber = 0;
        sessionId = new UUID(0L, 0L);
        protocol = IdModeSetting.Unknown;
        responsePending = false;
        suspended = false;
        responseBuffer = new ResponseBuffer();
        plainPeripheralQueue = new ConcurrentLinkedQueue<>();
        encryptedPeripheralQueue = new ConcurrentLinkedQueue<>();
        peripheralResponseQueue = new ConcurrentLinkedQueue<>();
        plainCentralQueue = new ConcurrentLinkedQueue<>();
        encryptedCentralQueue = new ConcurrentLinkedQueue<>();
        centralResponseQueue = new ConcurrentLinkedQueue<>();
        plainHceQueue = new ConcurrentLinkedQueue<>();
        encryptedHceQueue = new ConcurrentLinkedQueue<>();
        hceResponseQueue = new ConcurrentLinkedQueue<>();
        // Starts at 200 bytes and grows as needed; appendToTagBuffer caps it at 5120 bytes.
        tagBuffer = new ByteArrayOutputStream(200);
        stopped = false;
        finished = false;
        resetContext();
    }

    public void setStopped(boolean stop) {
        this.stopped = stop;
    }

    public void resume() {
        this.suspended = false;
    }

    public void setResponsePending(boolean responsePending) {
        this.responsePending = responsePending;
    }

    public void abort() {
        synchronized (stateLock) {
            this.aborted = true;
        }
    }

    public void setFileOpened(boolean fileOpened) {
        this.fileOpened = fileOpened;
    }

    public long getSequenceNumber() {
        return sequenceNumber;
    }

    private long sequenceNumber;							// Holds the sequence number

    public IdModeSetting getProtocol() {
        return this.protocol;
    }

    public long getQueueTicket() {
        synchronized (stateLock) {
            return queueTicket;
        }
    }

    public ResponseBuffer getResponseBuffer() {
        synchronized (stateLock) {
            return this.responseBuffer;
        }
    }

    private boolean fileOpened;								// Flag that holds the info if there is a file already opened

    /**
     * Key selection used to open a file
     */
    private KeyType fileSelection;

    public KeyType getFileSelection() {
        synchronized (stateLock) {
            return fileSelection;
        }
    }

    public DeviceState getState() {
        synchronized (stateLock) {
            return state;
        }
    }

    public InterfaceType getConnectionType() {
        return connectionType;
    }

    /**
     * Right after a reset lastActivity is 0, so until touch is called this returns the full epoch
     * time in milliseconds, which is always above any small threshold.
     */
    public long getIdleTime() {
        synchronized (stateLock) {
            return (System.currentTimeMillis() - lastActivity);
        }
    }

    private final Queue plainPeripheralQueue;
    private final Queue encryptedPeripheralQueue;
    private final Queue peripheralResponseQueue;
    private final Queue plainCentralQueue;
    private final Queue encryptedCentralQueue;
    private final Queue centralResponseQueue;
    private final Queue plainHceQueue;
    private final Queue encryptedHceQueue;
    private final Queue hceResponseQueue;

    private final ByteArrayOutputStream tagBuffer;

    private DeviceState state;								// Holds the state of this context

    /**
     * Returns the content of the tag buffer
     *
     * @return Array with the buffered content
     */
    public byte[] getTagBuffer() {
        return tagBuffer.toByteArray();
    }

    private static final int QUEUE_MAX_ELEMENTS = 5000;						// Max. elements for queues

    /**
     * LC has no response queue, so for LC this returns null and pollResponse returns an empty
     * array.
     */
    private Queue getResponseQueue(InterfaceType connectionType) {
        switch (connectionType) {
            case BLE_PERIPHERAL:
                return peripheralResponseQueue;
            case BLE_CENTRAL:
                return centralResponseQueue;
            case HCE:
                return hceResponseQueue;
        }
        return null;
    }

    /**
     * Returns null for LC and for any command other than PLAIN or ENCRYPTED_MACED_FILE_KEYS;
     * callers treat null as nothing to queue or poll.
     */
    private Queue getQueue(InterfaceType connectionType, Command2 command) {
        if (command==Command2.PLAIN) {
            switch (connectionType) {
                case BLE_PERIPHERAL:
                    return plainPeripheralQueue;
                case BLE_CENTRAL:
                    return plainCentralQueue;
                case HCE:
                    return plainHceQueue;
            }
        } else
        if (command==Command2.ENCRYPTED_MACED_FILE_KEYS) {
            switch (connectionType) {
                case BLE_PERIPHERAL:
                    return encryptedPeripheralQueue;
                case BLE_CENTRAL:
                    return encryptedCentralQueue;
                case HCE:
                    return encryptedHceQueue;
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        return sameConnection(obj);
    }

    /**
     * For remote connections returns whether the context is busy and updates the processing flag,
     * otherwise returns whether a response is pending.
     *
     * @return True if the context is busy or a response is pending
     */
    public boolean checkReady() {

        // For BLE and HCE, busy counts as pending: a busy context idle for over 1000 ms is marked
        // processing, otherwise it is unmarked. For example, a last touch 1500 ms ago sets
        // processing to true.
        if (isRemoteConnection()) {
            boolean responsePending = isBusy();
            if (responsePending)
            {
                long current = getIdleTime();
                if (current > 1000) // if idle time is > 1000 ms update processing flag
                    setProcessing(true);
                else
                    setProcessing(false);
            }
            return responsePending;
        } else
            return isResponsePending();
    }

    /**
     * Reset the complete current context
     */
    public void resetContext() {
        // changeState also clears aborted and processing under the lock; the fields below are then
        // reset without the lock.
        final DeviceState state = DeviceState.eLC_State_ready;
        changeState(state);

        if (responseBuffer != null)
            responseBuffer.reset();
        
        if (plainPeripheralQueue != null)
            plainPeripheralQueue.clear();
        if (encryptedPeripheralQueue != null)
            encryptedPeripheralQueue.clear();
        if (peripheralResponseQueue != null)
            peripheralResponseQueue.clear();
        if (plainCentralQueue != null)
            plainCentralQueue.clear();
        if (encryptedCentralQueue != null)
            encryptedCentralQueue.clear();
        if (centralResponseQueue != null)
            centralResponseQueue.clear();
        if (plainHceQueue != null)
            plainHceQueue.clear();
        if (encryptedHceQueue != null)
            encryptedHceQueue.clear();
        if (hceResponseQueue != null)
            hceResponseQueue.clear();

        if (tagBuffer != null)
            tagBuffer.reset();

        // A new list replaces the old one, so a list already returned by getPendingCommands keeps
        // its old content.
        pendingCommands = new LinkedList();
        this.fileOpened = false;
        processing = false;
        aborted = false;
        queued = false;
        queueTicket = 0; // in Miliseconds
        retryCount = 0;
        header = null;
        // Written directly after changeState has already set it; state is assigned twice here.
        this.state = state;
        stopped = false;
        finished = false;
        lastActivity = 0; // in milliseconds
    }

    /**
     * Clears the BLE peripheral and HCE response queues
     */
    public void clearResponseQueues() {
        synchronized (stateLock) {
            peripheralResponseQueue.clear();
            hceResponseQueue.clear();
        }
    }

    private boolean sameConnection(Object contextB) {
        if (this == contextB)
            return true;
        if (contextB == null)
            return false;
        if (getClass() != contextB.getClass())
            return false;
        ConnectionContext other = (ConnectionContext) contextB;
        return connectionType == other.getConnectionType();
    }

    public void clearTagBuffer() {
        synchronized (stateLock) {
            tagBuffer.reset();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    public boolean isResponsePending() {
        return responsePending;
    }

    public boolean isFileOpened() {
        return fileOpened;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    /**
     * Returns the head of the pending commands without removing it
     *
     * @return Pending command, null if there is none
     */
    public ApduBuffer peekCommand() {
        ApduBuffer peek = null;
        synchronized (stateLock) {
            if (pendingCommands.size() > 0)
                peek = (ApduBuffer) pendingCommands.getFirst();
        }
        return peek;
    }

    /**
     * Returns the pending commands
     *
     * @return Pending commands
     */
    public LinkedList getPendingCommands() {
        synchronized (stateLock) {
            // This returns the live list, not a copy; callers that change it change this context's
            // pending commands.
            return pendingCommands;
        }
    }

    public boolean isSuspended() {
        return suspended;
    }

    public boolean isQueued() {
        synchronized (stateLock) {
            return queued;
        }
    }

    /**
     * Returns true unless this context is in ready or file selected state
     *
     */
    public boolean isBusy() {
        synchronized (stateLock) {
            // Ready and file-selected are the only idle states; every other state counts as busy.
            return !(state == DeviceState.eLC_State_file_selected || state == DeviceState.eLC_State_ready);
        }
    }

    public boolean isAborted() {
        synchronized (stateLock) {
            return aborted;
        }
    }

    public boolean isProcessing() {
        synchronized (stateLock) {
            return processing;
        }
    }

    public boolean isRemoteConnection() {
        return !connectionType.equals(InterfaceType.LC);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        return connectionType.hashCode() * prime;
    }

    /**
     * Always stores exactly four bytes in argument order and replaces any earlier header.
     */
    public void setHeader(byte b1, byte b2, byte b3, byte b4) {
        header = new byte[4];
        header[0] = b1;
        header[1] = b2;
        header[2] = b3;
        header[3] = b4;
    }

    public void setRetryCount(int retry) {
        this.retryCount = retry;
    }

    public void setSequenceNumber(long number) {
        this.sequenceNumber = number;
    }

    public void setFileSelection(KeyType sel) {
        synchronized (stateLock) {
            fileSelection = sel;
        }
    }

    /**
     * Sets the current state of this context
     *
     */
    public void changeState(DeviceState state) {
        setState(state);
    }

    /**
     * Stores the current used protocol
     *
     * @param setting ID mode
     */
    public void setProtocol(IdModeSetting setting) {
        this.protocol = setting;
    }

    /**
     * Appends bytes to a plain or encrypted buffer queue
     *
     * @param command plain or encrypted payload
     * @param data    Data buffer to append do queue
     * @throws ConnectionException if the queue is full
     */
    public void enqueuePayload(Command2 command, byte[] data) throws ConnectionException {
        Queue queue = getQueue(getConnectionType(),command);
        if (queue != null) {
            int currentQueueSize = queue.size();
            // Each queue is limited to 5000 entries; once full, the payload is rejected with
            // LC_MESSAGE_QUEUE_FULL rather than dropping an older entry. With no matching queue
            // the data is ignored without error.
            if (currentQueueSize < QUEUE_MAX_ELEMENTS)
                queue.add(data);
            else
                throw new ConnectionException(InterfaceStatus.LC_MESSAGE_QUEUE_FULL, "Queue full..current queue size: " + currentQueueSize);
        }
    }

    public void setCommand(ApduBuffer cmd) {
        synchronized (stateLock) {
            pendingCommands = new LinkedList<ApduBuffer>();
            pendingCommands.addFirst(cmd);
        }
    }

    /**
     * Sets the pending commands
     *
     * @param commands the incoming command list
     */
    public void setCommands(LinkedList commands) {
        // The argument's elements are copied into a new list, so later changes to the caller's
        // list do not show here.
        synchronized (stateLock) {
            pendingCommands = new LinkedList();
            pendingCommands.addAll(commands);
        }
    }

    public void setSessionId(UUID sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Notifies the context that its in queue
     *
     * @param flag If true, makes context as queued.
     */
    public void setQueued(boolean flag) {
        synchronized (stateLock) {
            this.queued = flag;
            if (flag) {
                // The ticket is the wall-clock time when the context was queued, so a lower ticket
                // means it waited longer; 0 means it is not queued.
                queueTicket = System.currentTimeMillis();
            } else
                queueTicket = 0; // in Milliseconds
        }
    }

    public void appendToTagBuffer(byte[] Data) throws ConnectionException {
        try {


            // The data is written before the size check, so a chunk that crosses 5120 bytes throws
            // and clears everything buffered, not only the new chunk.
            tagBuffer.write(Data);
        } catch (IOException e) {
            tagBuffer.reset();
            throw new ConnectionException(InterfaceStatus.GENERAL_ERROR, "Error when writing to Tag 1 buffer, " + e.toString());
        }

        if (tagBuffer.size() > 5120) {
            tagBuffer.reset();
            throw new ConnectionException(InterfaceStatus.GENERAL_ERROR, "Lc Service Tag 1 buffer full");
        }
    }

    @Override
    public String toString() {
        String interfaceName = "Unknown";
        switch (connectionType) {
            case BLE_PERIPHERAL:
                interfaceName = "BLE Peripheral";
                break;
            case BLE_CENTRAL:
                interfaceName = "BLE Central";
                break;
            case HCE:
                interfaceName = "HCE";
                break;
            case LC:
                interfaceName = "LC";
                break;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(Locale.getDefault(), "Connection Context with interface: %s, pending answer:%s ", interfaceName, responsePending));
        if (isQueued()) {
            sb.append(String.format(Locale.getDefault(), " context is queued, with ticket nr %d ", getQueueTicket()));
        }
        return sb.toString();
    }

    /**
     * Method polls the current payload buffer
     *
     * @param command command to poll
     * @return Response byte array
     */
    public byte[] pollPayload(Command2 command) {
        // An empty array rather than null signals that no queue exists or that the queue is empty.
        byte[] returnVal = new byte[0];
        Queue responseQueue = getQueue(getConnectionType(), command);
        if (responseQueue == null)
            return returnVal;
        if (responseQueue.isEmpty()) {
            return returnVal;
        }

        // return first element and remove from queue
        returnVal = (byte[]) responseQueue.remove();
        return returnVal;
    }

    /**
     * Polls the response queue of the current connection type
     *
     * @return Response byte array, empty if nothing is queued
     */
    public byte[] pollResponse() {
        byte[] returnVal = new byte[0];
        Queue responseQueue = getResponseQueue(getConnectionType());
        if (responseQueue == null)
            return returnVal;
        if (responseQueue.isEmpty()) {
            return returnVal;
        }

        // return first element and remove from queue
        returnVal = (byte[]) responseQueue.remove();
        return returnVal;
    }

    public void touch() {
        synchronized (stateLock) {
            lastActivity = System.currentTimeMillis();
        }
    }

    /**
     * Every state change clears aborted and processing, so an abort only lasts until the next
     * transition.
     */
    public void setState(final DeviceState connectionState) {
        synchronized (stateLock) {
            state = connectionState;
            aborted = false;
            processing = false;

        }
    }

    public void setProcessing(boolean processing) {
        synchronized (stateLock) {
            this.processing = processing;
        }
    }

    public void suspend() {
        this.suspended = true;

    }
}
