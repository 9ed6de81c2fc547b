package com.telmerex.mobile.sdk.connection;

import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.bridge.LcTypes;
import com.telmerex.mobile.sdk.error.SdkException;
import com.telmerex.mobile.sdk.status.InterfaceType;
import com.telmerex.mobile.sdk.status.ReaderConnection;
import com.telmerex.mobile.sdk.storage.FileAccessException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

/**
 * The InterfaceRegistry class handles all communication interfaces.
 * It keeps one connection context for every interface (LC, BLE Peripheral Mode, BLE Central Mode and HCE),
 * decides whether a pending interface may proceed or has to wait for another one and keeps
 * the established reader connections. Access to the files is guarded by a mutex so that
 * file operations are never executed in parallel.
 * The connection context stores the session-ID which identifies the currently bound interface,
 * see @link{com.telmerex.mobile.sdk.connection.ConnectionContext}
 */
public class InterfaceRegistry {
    // Synchronization
    private static final Object stateLock = new Object(); // Controls the file access mutex flags
    /**
     * Guards the interface map and the queue, abort and ready decisions made on the contexts; it
     * is static, so every registry instance shares it.
     */
    private static final Object registryLock = new Object(); // Controls access to the connection contexts
    // Transmit and receive buffer
    private byte[] txData;
    private byte[] rxData;
    // Connection context for every possible interface
    private final HashMap interfaces;
    // ReaderConnection buffer
    private final HashMap connections;
    // Mutex control
    private boolean writePending;
    private boolean accessLocked;
    private boolean accessBlocked;

    /**
     * Creates a new instance of the InterfaceRegistry class
     *
     * @throws SdkException Error on instantiation of InterfaceRegistry
     */
    public InterfaceRegistry() throws SdkException {
        txData = new byte[0];
        rxData = new byte[0];
        connections = new HashMap();
        interfaces = new HashMap(4); // One entry for each interface
        interfaces.put(InterfaceType.LC, new ConnectionContext(InterfaceType.LC));
        interfaces.put(InterfaceType.BLE_PERIPHERAL, new ConnectionContext(InterfaceType.BLE_PERIPHERAL));
        interfaces.put(InterfaceType.BLE_CENTRAL, new ConnectionContext(InterfaceType.BLE_CENTRAL));
        interfaces.put(InterfaceType.HCE, new ConnectionContext(InterfaceType.HCE));
        writePending = false;
        accessLocked = false;
        accessBlocked = false;
    }

    /**
     * Checks if the interface conflict can be resolved or not.
     * Also checks compatibility between two commands and decides if the current command can be
     * resolved and if so, if the running task must be aborted
     *
     * @param pendingInterface instance of connection context of the pending interface
     * @return decision flag for new command, false if no context is given
     */
    private boolean checkCompatibility(ConnectionContext pendingInterface) {
        // Holds the registry lock for the whole scan so that no context changes state between the
        // checks and the abort of a running task.
        synchronized (registryLock) {
            if (pendingInterface != null) {
                Collection requestedInterface = this.interfaces.values();
                // Check compatibility to all registered interfaces
                Iterator iterator = requestedInterface.iterator();

                while (iterator.hasNext()) {
                    ConnectionContext activeInterface = (ConnectionContext) iterator.next();
                    // Dont check with yourself, skip unrelated and not ready interfaces
                    if (activeInterface.equals(pendingInterface)
                            || !pendingInterface.getPendingCommands().contains(activeInterface.peekCommand())
                            || !activeInterface.checkReady()) {
                        continue;
                    }

                    // Between two queued contexts the lower ticket goes first. For example,
                    // pending ticket 7 against active ticket 5 waits, while pending ticket 5
                    // against active ticket 7 moves on to the next context.
                    if (activeInterface.isQueued()) {
                        // Interface has higher priority -> queue new interface
                        if (!pendingInterface.isQueued()) {
                            return false; // New request does not have priority, put request on wait. Wait will be aborted if timeout expires
                        }

                        if (pendingInterface.getQueueTicket() > activeInterface.getQueueTicket()) {
                            return false;
                        }
                        continue;
                    }
                    // Read-only accesses do not conflict
                    if (activeInterface.getFileSelection() == LcTypes.KeyType.eLC_KeyType_RO
                            && pendingInterface.getFileSelection() == LcTypes.KeyType.eLC_KeyType_RO) {
                        continue;
                    }
                    // Mutex rule
                    if (activeInterface.isProcessing()) {
                        // Cancel current process
                        activeInterface.resetContext();
                        activeInterface.abort(); // Cancel synchronous task
                        continue;
                    }
                    return false;
                }

                return true; // No conflict
            }
        }

        // Reached only for a null context, so a null request never passes the check.
        return false;
    }

    /**
     * Returns connection context for requested interface type
     *
     * @param interfaceType requested interface enumeration value
     * @return instance of connection context for specified interface
     */
    public ConnectionContext getInterface(InterfaceType interfaceType) {
        synchronized (registryLock) {
            return (ConnectionContext) this.interfaces.get(interfaceType);
        }
    }

    /**
     * Returns reader connection with connected state
     *
     * @return instance of @link{com.telmerex.mobile.sdk.status.ReaderConnection} if any
     */
    public ReaderConnection findConnected() {
        // Reads the connection map without a lock, so callers must not add or remove connections
        // at the same time.
        Iterator iterator = this.connections.values().iterator();

        ReaderConnection connection;
        // Returns the first connected entry in HashMap iteration order, so with several connected
        // readers the one chosen is not defined.
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            connection = (ReaderConnection) iterator.next();
        } while (!connection.isConnected());

        return connection;
    }

    /**
     * Returns instance of reader connection
     *
     * @param handle handle of the reader connection (Xfer-Handle)
     * @return instance of @link{com.telmerex.mobile.sdk.status.ReaderConnection} if any
     */
    public ReaderConnection findByHandle(long handle) {
        Iterator iterator = this.connections.values().iterator();

        ReaderConnection connection;
        do {
            if (!iterator.hasNext()) {
                return null;
            }

            connection = (ReaderConnection) iterator.next();
        } while (!connection.isOpen() || connection.getBuffer().getTransferHandle() != handle);
        // Transfer-handle matches
        return connection;
    }

    /**
     * Sets connection state of one connection to ready
     *
     * @param buffer reference to APDU buffer of connection
     */
    public void markReady(ApduBuffer buffer) {
        synchronized (registryLock) {
            Collection requestedInterface = this.interfaces.values();
            Iterator iterator = requestedInterface.iterator();

            while (iterator.hasNext()) {
                ConnectionContext context = (ConnectionContext) iterator.next();
                // Only busy contexts whose head command is this exact buffer change state; a
                // buffer matching no context changes nothing.
                if (context.isBusy() && buffer.equals(context.peekCommand())) {
                    context.changeState(LcTypes.DeviceState.eLC_State_ready);
                }
            }
        }
    }

    /**
     * Adds an established connection to references
     *
     * @param buffer       reference of APDU buffer for connection
     * @param isBle        flag to indicate connection type
     * @param isCard       flag to indicate if RF-Card is connected
     * @param isSepratated flag to indicate if Reader is connected
     */
    public void addConnection(ApduBuffer buffer, boolean isBle, boolean isCard, boolean isSepratated) {
        ReaderConnection connection = new ReaderConnection(buffer, isBle, isCard, isSepratated, true);
        // The buffer is the map key, so adding a second connection for the same buffer replaces
        // the first.
        this.connections.put(buffer, connection);
    }

    /**
     * Sets blocking flag to prevent file access
     *
     * @param isBlocked blocking flag for commands
     */
    public void setBlocked(boolean isBlocked) {
        synchronized (stateLock) {
            this.accessBlocked = isBlocked;
        }
    }

    /**
     * Saves a data array to reserved memory
     *
     * @param data byte array of receive data
     */
    public void setRxData(byte[] data) {
        // Stores a copy so later changes to the caller's array do not reach the stored receive
        // data. A null array throws here.
        this.rxData = data.clone();
    }

    /**
     * Sleeps for a specific interval until the requested interface is not blocked.
     *
     * @param pendingInterface instance of connection context of the requested interface
     * @param timeout          timeout in seconds until the command is aborted, 0 waits without limit
     * @return true if check succeeded, false if error
     */
    public boolean awaitInterface(ConnectionContext pendingInterface, double timeout) {
        long startTime = System.currentTimeMillis(); // Start timer
        // A timeout of 0 turns off the expiry check, so the poll loop runs until the interface
        // becomes compatible.
        boolean wait = timeout == 0.0D;
        boolean isReady = this.checkCompatibility(pendingInterface);
        // Interface not ready -> Enqueue
        if (!isReady) {
            // Marking the context queued lets it hold its place against later requests in the
            // compatibility check.
            pendingInterface.setQueued(true);
        }
        // Interface is not ready and command is not aborted
        while (!isReady) {
            try {
                Thread.sleep(200L);
            } catch (InterruptedException e) {
                // Interruption is ignored, polling continues
            }
            // Check if timeout expired
            long expiration = (long) (1000.0D * timeout);
            if (System.currentTimeMillis() - startTime > expiration && !wait) {
                break;
            }
            isReady = this.checkCompatibility(pendingInterface);
        }
        // On timeout the context stays queued; only a successful wait clears the flag.
        if (isReady && pendingInterface.isQueued()) {
            pendingInterface.setQueued(false);
        }
        return isReady;
    }

    /**
     * Binds interface to a session UUID
     *
     * @param pendingInterface instance of connection context for requested interface
     * @param uuid             Session-ID of secure element
     * @return true if successful, else false
     */
    public boolean bindUuid(ConnectionContext pendingInterface, UUID uuid) {
        if (pendingInterface == null) {
            return false;
        } else if (pendingInterface.getSessionId() == null) {
            return false;
        } else {
            // While suspended the context accepts only the UUID it is already bound to. Otherwise
            // it is bound to the new UUID and suspended.
            if (pendingInterface.isSuspended()) {
                if (pendingInterface.getSessionId().equals(uuid)) {
                    return true;
                }

                return false;
            } else {
                // Activate binding
                pendingInterface.setSessionId(uuid);
                pendingInterface.suspend(); // Set to suspend
                return true;
            }
        }
    }

    /**
     * Checks if the last file access to the secure element terminated successfully.
     *
     * @return true if no error, otherwise error is thrown
     * @throws FileAccessException Concurrent access to the secure element
     */
    public boolean checkFileAccess() throws FileAccessException {
        boolean error;
        synchronized (stateLock) {
            // Either a granted lock or a writer still waiting for one counts as concurrent access.
            error = this.accessLocked || this.writePending;
        }
        if (error) {
            throw new FileAccessException("Concurrent file access");
        } else {
            return true;
        }
    }

    /**
     * Removes all connections from list
     */
    public void clearConnections() {
        this.connections.clear();
    }

    /**
     * Sets mutex to not locked
     */
    public void releaseAccess() {
        synchronized (stateLock) {
            this.accessLocked = false;
            // Also clears the waiting flag, so a writer that gave up in acquireAccess does not
            // keep causing checkFileAccess to fail.
            this.writePending = false;
        }
    }

    /**
     * Gets access control of settings to prevent interruption of ongoing writing operations.
     *
     * @return true if access successful, else false
     */
    public boolean acquireAccess() {
        // Polls every 10 ms and gives up after 21 failed polls, about 210 ms. Interrupted sleeps
        // do not increase the count, so interruptions lengthen the wait.
        int count = 0;
        while (true) {
            synchronized (stateLock) {
                if (!this.accessBlocked) {
                    this.accessLocked = true;
                    return true;
                } else {
                    // Records that a writer is waiting, which makes checkFileAccess fail until
                    // releaseAccess is called.
                    writePending = true;
                }
            }
            try {
                Thread.sleep(10L);

                ++count;
                if (count > 20) {
                    return false;
                }
            } catch (InterruptedException e) {
                // Interruption is ignored, polling continues
            }
        }
    }

    /**
     * Returns static tx data saved to memory
     *
     * @return byte array of command data
     */
    public byte[] getTxData() {
        // Hands out a copy so callers cannot change the stored transmit data.
        return this.txData.clone();
    }

    /**
     * Saves a data array to reserved memory
     *
     * @param buffer byte array of transmit data
     */
    public void setTxData(byte[] buffer) {
        this.txData = buffer.clone();
    }

    /**
     * Returns a data array containing all valid receive data
     *
     * @return byte array of receive data
     */
    public byte[] getRxData() {
        return this.rxData.clone();
    }

    /**
     * Removes the reader connection registered for an APDU buffer
     *
     * @param buffer apdu buffer to identify reader connection
     */
    public void removeConnection(ApduBuffer buffer) {
        this.connections.remove(buffer);
    }

    /**
     * Searches a reader connection instance by APDU buffer and returns it.
     *
     * @param buffer APDU buffer to identify reader connection
     * @return @link{com.telmerex.mobile.sdk.status.ReaderConnection} if present within array,
     * else null reference
     */
    public ReaderConnection getConnection(ApduBuffer buffer) {
        // Returns null both for an unknown buffer and for a key stored with a null value.
        return this.connections.containsKey(buffer) ? (ReaderConnection) this.connections.get(buffer) : null;
    }

    /**
     * Resets connection context of a given interface
     *
     * @param pendingInterface type of the requested interface
     * @param uuid             Session-ID the interface is bound to
     * @return true if check succeeded, false if error
     */
    public boolean unbind(InterfaceType pendingInterface, UUID uuid) {
        synchronized (registryLock) {
            // getInterface takes the same lock again, which works because Java monitors are
            // reentrant.
            ConnectionContext context = this.getInterface(pendingInterface);
            if (context != null) {
                if (context.isSuspended()) {
                    // Resuming before the reset frees the context for a new binding. A different
                    // UUID leaves the binding unchanged.
                    if (context.getSessionId().equals(uuid)) {
                        context.resume(); // Clear suspended context
                        context.resetContext(); // Cancel interface
                        return true;
                    }

                    return false;
                }
            }

            return false;
        }
    }
}
