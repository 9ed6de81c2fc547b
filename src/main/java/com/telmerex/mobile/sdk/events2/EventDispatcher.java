/*
 * Fans out reader, RF-interface, LC-message, Neon file and backend events from the SDK core to
 * application listeners kept in five bounded lists. Each notify method returns early when its list
 * is empty, converts internal enums and credentials to API types once, then wraps one callback per
 * listener in a Callable and submits it to a shared cached thread pool. The two reader-connected
 * methods wait for each callback before submitting the next, so listeners get that event one after
 * another in registration order. All other events are submitted without waiting, so their
 * callbacks may run concurrently and in any order. Most failures inside a dispatch loop are caught
 * and dropped, and an event raised while its list is empty is not kept for later listeners.
 */
package com.telmerex.mobile.sdk.events2;

import com.telmerex.mobile.sdk.api.listener.ConnectionListener;
import com.telmerex.mobile.sdk.api.listener.DeviceListener;
import com.telmerex.mobile.sdk.api.listener.ErrorListener;
import com.telmerex.mobile.sdk.api.listener.LogListener;
import com.telmerex.mobile.sdk.api.listener.StateListener;
import com.telmerex.mobile.sdk.api.listener.TransferListener;
import com.telmerex.mobile.sdk.api.types.RfInterface;
import com.telmerex.mobile.sdk.api.types.LcMessageMode;
import com.telmerex.mobile.sdk.api.types.LcIdMode;
import com.telmerex.mobile.sdk.api.types.NeonFileInfo;
import com.telmerex.mobile.sdk.api.types.NeonSubFileInfo;
import com.telmerex.mobile.sdk.api.types.ReaderFoundInfo;
import com.telmerex.mobile.sdk.api.types.RfState;
import com.telmerex.mobile.sdk.api.types.ApiError;
import com.telmerex.mobile.sdk.api.types.ErrorCode;
import com.telmerex.mobile.sdk.types.ActivationState;
import com.telmerex.mobile.sdk.types.DataBlock;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.types.InterfaceKind;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.credential.FileTransferEvent;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.convert.NeonFileMapper;
import com.telmerex.mobile.sdk.convert.ReaderReportMapper;
import com.telmerex.mobile.sdk.convert.StatusMapper;
import com.telmerex.mobile.sdk.common.ByteSource;
import com.telmerex.mobile.sdk.common.ErrorInfo;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventDispatcher {

    /**
     * Queried only by the four reader Neon file methods, which look the credential up in its
     * current page before converting it.
     */
    private SdkController reader;
    /**
     * Shared by every notify method. A cached pool creates threads on demand and reuses idle ones,
     * so a burst of events across many listeners can run many callbacks at once.
     */
    private ExecutorService executor;
    /**
     * Holds DeviceListener entries from addLcMessageListener; read by the polling, message,
     * added-message and password-request notifications.
     */
    private LinkedList lcMessageListeners;
    /**
     * Holds ErrorListener entries from addNeonFileListener; read by the reader Neon file and
     * sub-file notifications and by the backend Neon file change.
     */
    private LinkedList neonFileListeners;
    /**
     * Holds TransferListener entries from addReaderListener; read by the connect, connect-failed,
     * disconnect and reader-found notifications.
     */
    private LinkedList readerListeners;
    /**
     * Holds LogListener entries from addRfInterfaceListener; read by the RF interface activated,
     * deactivated and changed notifications.
     */
    private LinkedList rfInterfaceListeners;
    /**
     * Holds ConnectionListener entries from addBackendListener; read by the registration and
     * synchronize notifications.
     */
    private LinkedList backendListeners;

    public EventDispatcher(SdkController reader) {
        this.reader = reader;

        this.neonFileListeners = new LinkedList();
        this.readerListeners = new LinkedList();
        this.lcMessageListeners = new LinkedList();
        this.rfInterfaceListeners = new LinkedList();
        this.backendListeners = new LinkedList();

        this.executor = Executors.newCachedThreadPool();
    }

    /**
     * Ignores null and any listener already present by equals, then appends. When the list already
     * holds more than 50 entries the oldest is dropped first, so it tops out at 51: at size 50 the
     * new listener makes 51, and at 51 one is evicted and one added.
     */
    public void addBackendListener(ConnectionListener listener) {
        if (listener == null) {
            return;
        }

        // The duplicate check runs before eviction, so re-adding a registered listener never
        // pushes out the oldest one.
        if (this.backendListeners.contains(listener)) {
            return;
        } else if (this.backendListeners.size() > 50) {
            // remove() with no argument takes the head, which is the earliest listener still
            // registered.
            this.backendListeners.remove();
        }

        this.backendListeners.add(listener);
    }

    /**
     * Same null, duplicate and 51-entry eviction rules as addBackendListener, applied to the LC
     * message list.
     */
    public void addLcMessageListener(DeviceListener listener) {
        if (listener == null) {
            return;
        }

        if (this.lcMessageListeners.contains(listener)) {
            return;
        } else if (this.lcMessageListeners.size() > 50) {
            this.lcMessageListeners.remove();
        }

        this.lcMessageListeners.add(listener);
    }

    /**
     * Same null, duplicate and 51-entry eviction rules as addBackendListener, applied to the Neon
     * file list.
     */
    public void addNeonFileListener(ErrorListener listener) {
        if (listener == null) {
            return;
        }

        if (this.neonFileListeners.contains(listener)) {
            return;
        } else if (this.neonFileListeners.size() > 50) {
            this.neonFileListeners.remove();
        }

        this.neonFileListeners.add(listener);
    }

    /**
     * Same null, duplicate and 51-entry eviction rules as addBackendListener, applied to the
     * reader list.
     */
    public void addReaderListener(TransferListener listener) {
        if (listener == null) {
            return;
        }

        if (this.readerListeners.contains(listener)) {
            return;
        } else if (this.readerListeners.size() > 50) {
            this.readerListeners.remove();
        }

        this.readerListeners.add(listener);
    }

    /**
     * Same null, duplicate and 51-entry eviction rules as addBackendListener, applied to the RF
     * interface list.
     */
    public void addRfInterfaceListener(LogListener listener) {
        if (listener == null) {
            return;
        }

        if (this.rfInterfaceListeners.contains(listener)) {
            return;
        } else if (this.rfInterfaceListeners.size() > 50) {
            this.rfInterfaceListeners.remove();
        }

        this.rfInterfaceListeners.add(listener);
    }

    /**
     * Checks all five lists by equals and removes the listener from each one that holds it; for a
     * listener that was never registered nothing changes. Because the add methods reject
     * duplicates, one remove(Object) per list clears it completely.
     */
    public void removeListener(StateListener listener) {
        if (this.neonFileListeners.contains(listener)) {
            this.neonFileListeners.remove(listener);
        }

        if (this.lcMessageListeners.contains(listener)) {
            this.lcMessageListeners.remove(listener);
        }

        if (this.readerListeners.contains(listener)) {
            this.readerListeners.remove(listener);
        }

        if (this.backendListeners.contains(listener)) {
            this.backendListeners.remove(listener);
        }

        if (this.rfInterfaceListeners.contains(listener)) {
            this.rfInterfaceListeners.remove(listener);
        }
    }

    /**
     * Sends readerConnectEvent tagged LC_PROJECT_ID, with projectId as the identifier, to every
     * reader listener. Unlike most notifications it blocks the caller until each listener in turn
     * has returned.
     */
    public void notifyReaderConnectedByProjectId(final UUID projectId, final long timestamp, final int connectionId, InterfaceKind interfaceKind) {
        if (this.readerListeners.isEmpty()) {
            return;
        }

        // Mapped before the try, so a null interfaceKind throws NullPointerException from the
        // switch to the caller; an unmapped kind reaches listeners as a null RfInterface.
        final RfInterface type = this.toApiDeviceType(interfaceKind);

        try {
            // The raw list is cast for the loop; it holds only TransferListener entries because
            // addReaderListener is the only method that adds to it.
            for (final TransferListener listener : (LinkedList<TransferListener>)this.readerListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerConnectEvent(timestamp, LcIdMode.LC_PROJECT_ID, connectionId, projectId, type);
                        }

                        return null;
                    }
                };
                // Waits until the listener has handled the connect event
                try {
                    // The next listener is not submitted until this Future completes. A listener
                    // exception arrives wrapped in ExecutionException and is dropped so the loop
                    // continues; an InterruptedException instead reaches the outer catch and ends
                    // the loop, so the remaining listeners miss the event.
                    this.executor.submit(callable).get();
                } catch (ExecutionException listenerError) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same blocking, in-order delivery as notifyReaderConnectedByProjectId, but tags the event
     * LC_MOBILE_APP_ID and passes mobileAppId as the identifier.
     */
    public void notifyReaderConnectedByMobileAppId(final UUID mobileAppId, final long timestamp, final int connectionId, InterfaceKind interfaceKind) {
        if (this.readerListeners.isEmpty()) {
            return;
        }

        final RfInterface type = this.toApiDeviceType(interfaceKind);

        try {
            for (final TransferListener listener : (LinkedList<TransferListener>)this.readerListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerConnectEvent(timestamp, LcIdMode.LC_MOBILE_APP_ID, connectionId, mobileAppId, type);
                        }

                        return null;
                    }
                };
                // Waits until the listener has handled the connect event
                try {
                    // As in the project-id variant, listener failures are dropped per listener
                    // while an interrupt stops the whole loop.
                    this.executor.submit(callable).get();
                } catch (ExecutionException listenerError) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds one ApiError and queues readerConnectFailedEvent for every reader listener without
     * waiting. The status is OK when errorInfo reports success, otherwise
     * CONNECT_TO_READER_FAILED, and StatusMapper combines that code with errorInfo.
     */
    public void notifyReaderConnectFailed(ErrorInfo errorInfo, final UUID deviceId, InterfaceKind interfaceKind) {
        if (this.readerListeners.isEmpty()) {
            return;
        }

        try {
            // Mapping sits inside the try here, so a null interfaceKind or errorInfo ends the call
            // silently instead of throwing to the caller.
            final RfInterface type = this.toApiDeviceType(interfaceKind);
            ErrorCode statusCode = errorInfo.isSuccess() ? ErrorCode.OK : ErrorCode.CONNECT_TO_READER_FAILED;
            final ApiError status = StatusMapper.toStatus(statusCode, errorInfo);

            for (final TransferListener listener : (LinkedList<TransferListener>)this.readerListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerConnectFailedEvent(status, deviceId, type);
                        }

                        return null;
                    }
                };
                // The Future is discarded: the caller does not wait, and an exception thrown by
                // the listener stays inside that Future unseen.
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Queues readerDisconnectEvent with the device id and mapped interface for every reader
     * listener; a null interfaceKind is absorbed by the catch and no listener is called.
     */
    public void notifyReaderDisconnected(final UUID deviceId, InterfaceKind interfaceKind) {
        if (this.readerListeners.isEmpty()) {
            return;
        }

        try {
            final RfInterface type = this.toApiDeviceType(interfaceKind);

            for (final TransferListener listener : (LinkedList<TransferListener>)this.readerListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerDisconnectEvent(deviceId, type);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Converts the id mode and interface kind once, outside the try, then queues
     * rfInterfaceActivatedEvent for each RF listener. A null idMode or interfaceKind therefore
     * throws to the caller before any listener is notified.
     */
    public void notifyRfInterfaceActivated(final long timestamp, IdMode idMode, InterfaceKind interfaceKind) {
        if (this.rfInterfaceListeners.isEmpty()) {
            return;
        }

        final LcIdMode lcIdMode = this.toApiIdMode(idMode);
        final RfInterface type = this.toApiDeviceType(interfaceKind);

        try {
            for (final LogListener listener : (LinkedList<LogListener>)this.rfInterfaceListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.rfInterfaceActivatedEvent(timestamp, lcIdMode, type);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Mirror of notifyRfInterfaceActivated for rfInterfaceDeactivatedEvent, with the same
     * conversions and the same throw on null input.
     */
    public void notifyRfInterfaceDeactivated(final long timestamp, IdMode idMode, InterfaceKind interfaceKind) {
        if (this.rfInterfaceListeners.isEmpty()) {
            return;
        }

        final LcIdMode lcIdMode = this.toApiIdMode(idMode);
        final RfInterface type = this.toApiDeviceType(interfaceKind);

        try {
            for (final LogListener listener : (LinkedList<LogListener>)this.rfInterfaceListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.rfInterfaceDeactivatedEvent(timestamp, lcIdMode, type);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Reports an RF state change; an ActivationState outside the five mapped values reaches
     * listeners as RfState.UNKNOWN, while an unmapped interface kind arrives as null. Both
     * conversions run before the try, so null input throws to the caller.
     */
    public void notifyRfInterfaceChanged(InterfaceKind interfaceKind, ActivationState rfState) {
        if (this.rfInterfaceListeners.isEmpty()) {
            return;
        }

        final RfInterface type = this.toApiDeviceType(interfaceKind);
        final RfState state = this.toApiRfState(rfState);

        try {
            for (final LogListener listener : (LinkedList<LogListener>)this.rfInterfaceListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.rfInterfaceChangeEvent(type, state);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Queues readerLcMessagePollingEvent carrying only the message mode and interface for each LC
     * message listener.
     */
    public void notifyReaderLcMessagePolling(DataBlock dataBlock, InterfaceKind interfaceKind) {
        if (this.lcMessageListeners.isEmpty()) {
            return;
        }

        final RfInterface type = this.toApiDeviceType(interfaceKind);
        // Runs outside the try. A null dataBlock throws to the caller, and an unmapped block
        // yields a null LcMessageMode for listeners.
        final LcMessageMode mode = this.toApiFileKeyMode(dataBlock);

        try {
            for (final DeviceListener listener : (LinkedList<DeviceListener>)this.lcMessageListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerLcMessagePollingEvent(mode, type);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Passes the same data array reference to every listener, and their callbacks may run at the
     * same time. As with polling, dataBlock and interfaceKind are mapped before the try, so null
     * values throw to the caller.
     */
    public void notifyReaderLcMessage(final byte[] data, DataBlock dataBlock, InterfaceKind interfaceKind) {
        if (this.lcMessageListeners.isEmpty()) {
            return;
        }

        final RfInterface type = this.toApiDeviceType(interfaceKind);
        final LcMessageMode mode = this.toApiFileKeyMode(dataBlock);

        try {
            for (final DeviceListener listener : (LinkedList<DeviceListener>)this.lcMessageListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerLcMessageEvent(data, mode, type);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Forwards the integer handle unchanged, together with the mapped interface, to each LC
     * message listener.
     */
    public void notifyReaderAddedLcMessage(final int lcMessageHandle, InterfaceKind interfaceKind) {
        if (this.lcMessageListeners.isEmpty()) {
            return;
        }

        final RfInterface type = this.toApiDeviceType(interfaceKind);

        try {
            for (final DeviceListener listener : (LinkedList<DeviceListener>)this.lcMessageListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerAddedLcMessageEvent(lcMessageHandle, type);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Hands the same passwordHash array reference to every LC message listener, each in its own
     * queued callback.
     */
    public void notifyReaderPasswordRequest(final byte[] passwordHash, InterfaceKind interfaceKind) {
        if (this.lcMessageListeners.isEmpty()) {
            return;
        }

        final RfInterface type = this.toApiDeviceType(interfaceKind);

        try {
            for (final DeviceListener listener : (LinkedList<DeviceListener>)this.lcMessageListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerPasswordRequestEvent(passwordHash, type);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Notifies Neon file listeners only if the credential is in the reader's current credential
     * page. The converted object is built from the list element at the matching index, not from
     * the argument, so when equals matches a different instance, listeners see the page's element.
     */
    public void notifyReaderWriteNeonFile(Credential credential, InterfaceKind interfaceKind, long timestamp, long transferTime) {
        if (this.neonFileListeners.isEmpty()) {
            return;
        }

        try {
            // Fetched on every call, so the lookup reflects the page as it stands when the event
            // is raised; a failure here is caught and the event is dropped.
            List credentials = this.reader.listCredentialsPage();
            int credentialIndex = credentials.indexOf(credential);

            // indexOf matches by equals; -1 means no element matched, and the call returns without
            // notifying anyone.
            if (credentialIndex == -1) {
                return;
            }

            // Converted once and shared, so every listener receives the same NeonFileInfo instance.
            final NeonFileInfo neonFile = NeonFileMapper.toNeonFile((Credential)credentials.get(credentialIndex));
            final RfInterface type = this.toApiDeviceType(interfaceKind);

            for (final ErrorListener listener : (LinkedList<ErrorListener>)this.neonFileListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerWriteNeonFileEvent(neonFile, type);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same credential lookup and conversion as notifyReaderWriteNeonFile, but delivers
     * readerReadNeonFileEvent.
     */
    public void notifyReaderReadNeonFile(Credential credential, InterfaceKind interfaceKind, long timestamp, long transferTime) {
        if (this.neonFileListeners.isEmpty()) {
            return;
        }

        try {
            List credentials = this.reader.listCredentialsPage();
            int credentialIndex = credentials.indexOf(credential);

            if (credentialIndex == -1) {
                return;
            }

            final NeonFileInfo neonFile = NeonFileMapper.toNeonFile((Credential)credentials.get(credentialIndex));
            final RfInterface type = this.toApiDeviceType(interfaceKind);

            for (final ErrorListener listener : (LinkedList<ErrorListener>)this.neonFileListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerReadNeonFileEvent(neonFile, type);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Same credential lookup as notifyReaderWriteNeonFile, plus conversion of the transfer event
     * into a NeonSubFileInfo; listeners receive the sub-file first, then its parent file and the
     * interface.
     */
    public void notifyReaderWriteNeonSubFile(FileTransferEvent fileTransferEvent, Credential credential, InterfaceKind interfaceKind, long timestamp, long transferTime) {
        if (this.neonFileListeners.isEmpty()) {
            return;
        }

        try {
            List credentials = this.reader.listCredentialsPage();
            int credentialIndex = credentials.indexOf(credential);

            if (credentialIndex == -1) {
                return;
            }

            final NeonFileInfo neonFile = NeonFileMapper.toNeonFile((Credential)credentials.get(credentialIndex));
            // Converted only after the credential is found, so nothing is mapped when the
            // credential is absent, and a mapping failure drops the event for all listeners.
            final NeonSubFileInfo neonSubFile = NeonFileMapper.toSubFile(fileTransferEvent);
            final RfInterface type = this.toApiDeviceType(interfaceKind);

            for (final ErrorListener listener : (LinkedList<ErrorListener>)this.neonFileListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerWriteNeonSubFileEvent(neonSubFile, neonFile, type);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Mirror of notifyReaderWriteNeonSubFile that delivers readerReadNeonSubFileEvent with the
     * same argument order.
     */
    public void notifyReaderReadNeonSubFile(FileTransferEvent fileTransferEvent, Credential credential, InterfaceKind interfaceKind, long timestamp, long transferTime) {
        if (this.neonFileListeners.isEmpty()) {
            return;
        }

        try {
            List credentials = this.reader.listCredentialsPage();
            int credentialIndex = credentials.indexOf(credential);

            if (credentialIndex == -1) {
                return;
            }

            final NeonFileInfo neonFile = NeonFileMapper.toNeonFile((Credential)credentials.get(credentialIndex));
            final NeonSubFileInfo neonSubFile = NeonFileMapper.toSubFile(fileTransferEvent);
            final RfInterface type = this.toApiDeviceType(interfaceKind);

            for (final ErrorListener listener : (LinkedList<ErrorListener>)this.neonFileListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerReadNeonSubFileEvent(neonSubFile, neonFile, type);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Converts the raw location bytes once into a ReaderFoundInfo and queues it for every reader
     * listener; a mapping exception is caught and no listener is called.
     */
    public void notifyReaderFoundReport(ByteSource location) {
        if (this.readerListeners.isEmpty()) {
            return;
        }

        try {
            final ReaderFoundInfo readerReport = ReaderReportMapper.toReaderReport(location);

            // A null result from the mapper means no report was built, so the event is dropped.
            if (readerReport == null) {
                return;
            }

            for (final TransferListener listener : (LinkedList<TransferListener>)this.readerListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.readerReceivedReaderFoundReportEvent(readerReport);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Unlike the reader Neon file methods, converts the given credential directly without checking
     * it against the reader's credential page.
     */
    public void notifyBackendNeonFileChanged(Credential credential) {
        if (this.neonFileListeners.isEmpty()) {
            return;
        }

        try {
            final NeonFileInfo neonFile = NeonFileMapper.toNeonFile(credential);

            for (final ErrorListener listener : (LinkedList<ErrorListener>)this.neonFileListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.backendNeonFileChangedEvent(neonFile);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Status is OK on success and REGISTRATION_WITH_BACKEND_FAILED otherwise. It is built before
     * the try, so a null errorInfo throws NullPointerException to the caller.
     */
    public void notifyBackendRegistrationInitialized(ErrorInfo errorInfo) {
        if (this.backendListeners.isEmpty()) {
            return;
        }

        ErrorCode statusCode = errorInfo.isSuccess() ? ErrorCode.OK : ErrorCode.REGISTRATION_WITH_BACKEND_FAILED;
        final ApiError status = StatusMapper.toStatus(statusCode, errorInfo);

        try {
            for (final ConnectionListener listener : (LinkedList<ConnectionListener>)this.backendListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.backendRegistrationInitializedEvent(status);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Uses the same status rule and failure code as notifyBackendRegistrationInitialized but calls
     * backendRegistrationFinishedEvent.
     */
    public void notifyBackendRegistrationFinished(ErrorInfo errorInfo) {
        if (this.backendListeners.isEmpty()) {
            return;
        }

        ErrorCode statusCode = errorInfo.isSuccess() ? ErrorCode.OK : ErrorCode.REGISTRATION_WITH_BACKEND_FAILED;
        final ApiError status = StatusMapper.toStatus(statusCode, errorInfo);

        try {
            for (final ConnectionListener listener : (LinkedList<ConnectionListener>)this.backendListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.backendRegistrationFinishedEvent(status);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Carries no data, so nothing is converted; each backend listener gets one queued
     * backendSynchronizeStartEvent.
     */
    public void notifyBackendSynchronizeStart() {
        if (this.backendListeners.isEmpty()) {
            return;
        }

        try {
            for (final ConnectionListener listener : (LinkedList<ConnectionListener>)this.backendListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.backendSynchronizeStartEvent();
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Failure maps to SYNCHRONIZE_WITH_BACKEND_FAILED rather than the registration code; as with
     * the registration events, a null errorInfo throws to the caller.
     */
    public void notifyBackendSynchronizeDone(ErrorInfo errorInfo) {
        if (this.backendListeners.isEmpty()) {
            return;
        }

        ErrorCode statusCode = errorInfo.isSuccess() ? ErrorCode.OK : ErrorCode.SYNCHRONIZE_WITH_BACKEND_FAILED;
        final ApiError status = StatusMapper.toStatus(statusCode, errorInfo);

        try {
            for (final ConnectionListener listener : (LinkedList<ConnectionListener>)this.backendListeners) {
                Callable callable = new Callable<Void>() {
                    public Void call() {
                        if (listener != null) {
                            listener.backendSynchronizeDoneEvent(status);
                        }

                        return null;
                    }
                };
                this.executor.submit(callable);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Only ProjectIdMode maps to LC_PROJECT_ID; every other IdMode value becomes LC_MOBILE_APP_ID.
     * A null argument throws NullPointerException from the switch.
     */
    private LcIdMode toApiIdMode(IdMode idMode) {
        switch (idMode) {
            case ProjectIdMode:
                return LcIdMode.LC_PROJECT_ID;
            default:
                return LcIdMode.LC_MOBILE_APP_ID;
        }
    }

    /**
     * Maps the three known interface kinds to their API counterparts, with HCE becoming NFC_HCE;
     * any other kind returns null, which listeners receive as is. Null input throws from the
     * switch.
     */
    private RfInterface toApiDeviceType(InterfaceKind interfaceKind) {
        switch (interfaceKind) {
            case BLE_PERIPHERAL:
                return RfInterface.BLE_PERIPHERAL;
            case BLE_CENTRAL:
                return RfInterface.BLE_CENTRAL;
            case HCE:
                return RfInterface.NFC_HCE;
            default:
                return null;
        }
    }

    /**
     * Translates each of the five known activation states one to one; any other value becomes
     * UNKNOWN rather than null.
     */
    private RfState toApiRfState(ActivationState rfState) {
        switch (rfState) {
            case NOT_HW_ENABLED:
                return RfState.NOT_HARDWARE_ENABLED;
            case HW_ENABLED:
                return RfState.HARDWARE_ENABLED;
            case ACTIVATED:
                return RfState.ACTIVATED;
            case DEACTIVATED:
                return RfState.DEACTIVATED;
            case NOT_SUPPORTED:
                return RfState.NOT_SUPPORTED;
            default:
                return RfState.UNKNOWN;
        }
    }

    /**
     * Only PLAIN and ENCRYPTED_MACED_FILE_KEYS have API equivalents; other DataBlock values return
     * null, and null input throws from the switch.
     */
    private LcMessageMode toApiFileKeyMode(DataBlock dataBlock) {
        switch (dataBlock) {
            case PLAIN:
                return LcMessageMode.PLAIN;
            case ENCRYPTED_MACED_FILE_KEYS:
                return LcMessageMode.ENCRYPTED_MACED_FILE_KEYS;
            default:
                return null;
        }
    }
}
