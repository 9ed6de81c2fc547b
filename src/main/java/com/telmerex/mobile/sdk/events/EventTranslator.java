package com.telmerex.mobile.sdk.events;

import com.telmerex.mobile.sdk.callback.InterfaceEventListener;
import com.telmerex.mobile.sdk.core.CoreException;
import com.telmerex.mobile.sdk.core.CoreListener;
import com.telmerex.mobile.sdk.iface.InterfaceFileKeyMode;
import com.telmerex.mobile.sdk.iface.InterfaceIdMode;
import com.telmerex.mobile.sdk.iface.InterfaceStateEvent;
import com.telmerex.mobile.sdk.status.InterfaceType;
import com.telmerex.mobile.sdk.ifacedata.InterfaceOption;
import com.telmerex.mobile.sdk.ifacedata.MessageBuffer;
import com.telmerex.mobile.sdk.ifacedata.WorkItem;
import com.telmerex.mobile.sdk.model.FileKeyMode;
import com.telmerex.mobile.sdk.model.IdMode;
import com.telmerex.mobile.sdk.model.InterfaceKind;
import com.telmerex.mobile.sdk.model.InterfaceState;
import com.telmerex.mobile.sdk.payload.CredentialInfo;
import com.telmerex.mobile.sdk.payload.PayloadData;
import com.telmerex.mobile.sdk.payload.PayloadEvent;

import java.util.UUID;

// Wrap communication interface for stack operation.
public class EventTranslator implements InterfaceEventListener {
    /**
     * Adapts interface-layer callbacks to the core listener by translating each interface enum
     * into its model counterpart before forwarding. Every callback forwards to this listener, so
     * it must be set before any event arrives.
     */
    private CoreListener listener;

    public EventTranslator(CoreListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccessGranted(long handleId, InterfaceIdMode idMode, InterfaceType ifType) {
        // A null idMode or ifType throws NullPointerException from the switch in the converter,
        // before anything reaches the listener.
        IdMode internal = toIdMode(idMode);
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        this.listener.grantAccess(handleId, internal, interfaceEnum);
        // The cache is cleared only after the grant has been forwarded, so nothing cached before
        // the change outlives it.
        this.listener.clearCache();
    }

    @Override
    public void onAccessRevoked(long handleId, InterfaceIdMode idMode, InterfaceType ifType) {
        IdMode internal = toIdMode(idMode);
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        this.listener.revokeAccess(handleId, internal, interfaceEnum);
        // Same order as a grant: revoke first, then drop cached state.
        this.listener.clearCache();
    }

    @Override
    public boolean onReadData(byte[] segId, InterfaceType ifType,
                              MessageBuffer output, UUID msgId) {
        // Any exception, including one from the listener, is reported to the caller as false
        // rather than propagated.
        try {
            PayloadData outputRef = new PayloadData(output.getPayload(), output.getFormat());
            InterfaceKind interfaceKind = toInterfaceKind(ifType);
            this.listener.readData(segId, interfaceKind, outputRef);
            // The session is closed only after readData returns normally; if the read throws,
            // closeSession is skipped and the result is false.
            this.listener.closeSession(interfaceKind);

            return true;
        } catch (Exception execption) {
            return false;
        }
    }

    @Override
    public void onInterfaceStateChanged(InterfaceType ifType, InterfaceStateEvent eventEnum) {
        InterfaceKind interfaceKind = toInterfaceKind(ifType);
        // Connected, Disconnected and ErrorGeneral all map to OTHER and are dropped by the check
        // below.
        InterfaceState interfaceEnum = toInterfaceState(eventEnum);

        // Intermediate states are not forwarded
        if (interfaceEnum == InterfaceState.OTHER) return;
        this.listener.bindListener(interfaceKind, interfaceEnum);
    }

    @Override
    public void onProgress(UUID msgId, long handleId,
                           InterfaceIdMode idMode, int progressIndex, InterfaceType ifType) {
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        // MobileAppIdMode is reported as a result and ProjectIdMode as progress. Any other mode is
        // silently ignored, and a null mode throws NullPointerException.
        switch (idMode) {
            case MobileAppIdMode:
                this.listener.reportResult(msgId, handleId, progressIndex, interfaceEnum);
                break;
            case ProjectIdMode:
                this.listener.reportProgress(msgId, handleId, progressIndex, interfaceEnum);
                break;
        }
    }

    @Override
    public void onSendBytes(byte[] segId, InterfaceType ifType, UUID msgId) {
        InterfaceKind interfaceType = toInterfaceKind(ifType);
        // msgId is not forwarded; the listener only receives the segment bytes and the interface
        // kind.
        this.listener.sendBytes(segId, interfaceType);
    }

    @Override
    public void onInterfaceOption(InterfaceType ifType, InterfaceOption interfaceOption) {
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        this.listener.notifyListener(interfaceEnum, interfaceOption);
    }

    @Override
    public void onStartSession(WorkItem workStr, UUID msgId, InterfaceType ifType) {
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        this.listener.startSession(workStr, msgId, interfaceEnum);
    }

    @Override
    public void onCommand(InterfaceFileKeyMode command, InterfaceType ifType, UUID msgId) {
        FileKeyMode mode = toFileKeyMode(command);
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        // msgId is not forwarded; the listener only sees the mode and the interface kind.
        this.listener.sendCommand(mode, interfaceEnum);
    }

    @Override
    public void onWriteData(byte[] segId, InterfaceFileKeyMode command, InterfaceType ifType, UUID msgId) {
        FileKeyMode mode = toFileKeyMode(command);
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        this.listener.writeData(segId, mode, interfaceEnum);
    }

    @Override
    public void onTransfer(MessageBuffer output, MessageBuffer input, boolean isCmd,
                           InterfaceType ifType, UUID msgId, long tagId, long idMode) {
        // Only CoreException is swallowed, which drops the event without notice. Any other runtime
        // exception still propagates to the caller.
        try {
            CredentialInfo idInfo = this.listener.resolveCredential(input);
            InterfaceKind interfaceKind = toInterfaceKind(ifType);

            // A command only schedules an update, and the output buffer is never read on this
            // path.
            if (isCmd) {
                this.listener.scheduleUpdate(idInfo, interfaceKind, tagId, idMode);
            } else {
                PayloadData outputRef = new PayloadData(output.getPayload(), output.getFormat());
                PayloadEvent eventWrap = new PayloadEvent(outputRef);
                this.listener.scheduleTransfer(eventWrap, idInfo, interfaceKind, tagId, idMode);
            }
        } catch (CoreException coreException) {
            return;
        }
    }

    @Override
    public void onDelete(MessageBuffer output, MessageBuffer input, boolean isCmd,
                         InterfaceType ifType, UUID msgId, long tagId, long idMode) {
        // Mirrors onTransfer: a CoreException discards the event, and other exceptions propagate.
        try {
            CredentialInfo idInfo = this.listener.resolveCredential(input);
            InterfaceKind interfaceKind = toInterfaceKind(ifType);

            // For a command the output buffer is ignored and only the pending update is cancelled.
            if (isCmd) {
                this.listener.cancelUpdate(idInfo, interfaceKind, tagId, idMode);
            } else {
                PayloadData outputRef = new PayloadData(output.getPayload(), output.getFormat());
                PayloadEvent eventWrap = new PayloadEvent(outputRef);
                this.listener.scheduleDelete(eventWrap, idInfo, interfaceKind, tagId, idMode);
            }
        } catch (CoreException coreException) {
            return;
        }
    }

    @Override
    public void onCancelSession(UUID msgId, InterfaceType ifType) {
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);

        this.listener.cancelSession(msgId, interfaceEnum);
    }

    /**
     * Unrecognised non-null modes fall back to MobileAppIdMode rather than failing.
     */
    private IdMode toIdMode(InterfaceIdMode interfaceIdMode) {
        switch (interfaceIdMode) {
            case MobileAppIdMode:
                return IdMode.MobileAppIdMode;
            case ProjectIdMode:
                return IdMode.ProjectIdMode;
            default:
                return IdMode.MobileAppIdMode;
        }
    }

    /**
     * Unrecognised modes become UNKNOWN, so callers must handle that value.
     */
    private FileKeyMode toFileKeyMode(InterfaceFileKeyMode interfaceCmdFileKeyMode) {
        switch (interfaceCmdFileKeyMode) {
            case ENCRYPTED_MACED_FILE_KEYS:
                return FileKeyMode.ENCRYPTED_MACED_FILE_KEYS;
            case PLAIN:
                return FileKeyMode.PLAIN;
            default:
                return FileKeyMode.UNKNOWN;
        }
    }

    /**
     * Any interface type other than the three listed becomes UNKNOWN; it is still forwarded, not
     * filtered.
     */
    private InterfaceKind toInterfaceKind(InterfaceType interfaceKind) {
        switch (interfaceKind) {
            case BLE_CENTRAL:
                return InterfaceKind.BLE_CENTRAL;
            case BLE_PERIPHERAL:
                return InterfaceKind.BLE_PERIPHERAL;
            case HCE:
                return InterfaceKind.HCE;
            default:
                return InterfaceKind.UNKNOWN;
        }
    }

    /**
     * Several events share OTHER on purpose, because onInterfaceStateChanged does not forward that
     * value. An unlisted event maps to UNKNOWN, which is forwarded.
     */
    private InterfaceState toInterfaceState(InterfaceStateEvent interfaceStateEvent) {
        switch (interfaceStateEvent) {
            case InterfaceStateInitDone:
                return InterfaceState.HW_ENABLED;
            case InterfaceStateDisabled:
                return InterfaceState.DEACTIVATED;
            case InterfaceStateEnabled:
                return InterfaceState.ACTIVATED;
            case InterfaceStateConnected:
                return InterfaceState.OTHER;
            case InterfaceStateDisconnected:
                return InterfaceState.OTHER;
            case InterfaceStateErrorNotSupported:
                return InterfaceState.NOT_SUPPORTED;
            case InterfaceStateErrorNotActivated:
                return InterfaceState.NOT_HW_ENABLED;
            case InterfaceStateErrorGeneral:
                return InterfaceState.OTHER;
            default:
                return InterfaceState.UNKNOWN;
        }
    }
}
