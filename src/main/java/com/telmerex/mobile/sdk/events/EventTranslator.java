/*
 * Translates CardSession callbacks into SdkController calls. Each method maps the interface-side
 * enums (InterfaceType, IdModeSetting, Command2, InterfaceEvent) to SDK-side ones through the
 * private converters, then calls the controller given at construction. Values a converter does not
 * list never fail the mapping; they fall back to UNKNOWN or MobileAppIdMode and are passed on.
 * Several methods chain two controller calls in a fixed order, such as changing access before
 * clearing the cache, or reading data before closing the session.
 */
package com.telmerex.mobile.sdk.events;

import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.core.SdkRequestException;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.status.Command2;
import com.telmerex.mobile.sdk.status.IdModeSetting;
import com.telmerex.mobile.sdk.status.InterfaceEvent;
import com.telmerex.mobile.sdk.status.InterfaceType;
import com.telmerex.mobile.sdk.common.ByteSource;
import com.telmerex.mobile.sdk.common.ApduBuffer;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.types.DataBlock;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.types.InterfaceKind;
import com.telmerex.mobile.sdk.types.ActivationState;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.data.CommandResponse;
import com.telmerex.mobile.sdk.credential.FileTransferEvent;

import java.util.UUID;

// Wrap communication interface for stack operation.
public class EventTranslator implements CardSession {
    /**
     * Set once in the constructor and used by every callback.
     */
    private SdkController listener;

    public EventTranslator(SdkController listener) {
        this.listener = listener;
    }

    /**
     * clearCache runs only after grantAccess returns. If grantAccess throws, the cache is left
     * untouched.
     */
    @Override
    public void writeEntry(long handleId, IdModeSetting idMode, InterfaceType ifType) {
        IdMode internal = toIdMode(idMode);
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        this.listener.grantAccess(handleId, internal, interfaceEnum);
        this.listener.clearCache();
    }

    /**
     * Same order as writeEntry: the revoke completes before the cache is cleared.
     */
    @Override
    public void deleteEntry(long handleId, IdModeSetting idMode, InterfaceType ifType) {
        IdMode internal = toIdMode(idMode);
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        this.listener.revokeAccess(handleId, internal, interfaceEnum);
        this.listener.clearCache();
    }

    /**
     * Wraps the buffer's type and value in a CommandResponse, reads data, then closes the session.
     * If readData throws, closeSession is skipped. Any exception in these steps, including one
     * from a null buffer, yields false.
     */
    @Override
    public boolean verifyChallenge(byte[] segId, InterfaceType ifType,
                              ApduBuffer output, UUID msgId) {
        try {
            CommandResponse outputRef = new CommandResponse(output.getType(), output.getValue());
            InterfaceKind interfaceKind = toInterfaceKind(ifType);
            this.listener.readData(segId, interfaceKind, outputRef);
            this.listener.closeSession(interfaceKind);

            return true;
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Connected, Disconnected and ErrorGeneral all map to OTHER, so the controller never sees
     * them.
     */
    @Override
    public void setConfig(InterfaceType ifType, InterfaceEvent eventEnum) {
        InterfaceKind interfaceKind = toInterfaceKind(ifType);
        ActivationState interfaceEnum = toInterfaceState(eventEnum);

        // Intermediate states are not forwarded
        if (interfaceEnum == ActivationState.OTHER) return;
        this.listener.bindListener(interfaceKind, interfaceEnum);
    }

    /**
     * MobileAppIdMode reports a result and ProjectIdMode reports progress. With no default branch,
     * any other mode does nothing.
     */
    @Override
    public void updateEntry(UUID msgId, long handleId,
                           IdModeSetting idMode, int progressIndex, InterfaceType ifType) {
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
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
    public void authenticate(byte[] segId, InterfaceType ifType, UUID msgId) {
        InterfaceKind interfaceType = toInterfaceKind(ifType);
        this.listener.sendBytes(segId, interfaceType);
    }

    @Override
    public void sendCommand(InterfaceType ifType, ByteSource interfaceOption) {
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        this.listener.notifyListener(interfaceEnum, interfaceOption);
    }

    @Override
    public void readResponse(ErrorInfo error, UUID msgId, InterfaceType ifType) {
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        this.listener.startSession(error, msgId, interfaceEnum);
    }

    /**
     * A Command2 other than ENCRYPTED_MACED_FILE_KEYS or PLAIN reaches the controller as
     * DataBlock.UNKNOWN rather than failing.
     */
    @Override
    public void readConfig(Command2 command, InterfaceType ifType, UUID msgId) {
        DataBlock mode = toFileKeyMode(command);
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        this.listener.sendCommand(mode, interfaceEnum);
    }

    @Override
    public void writeConfig(byte[] segId, Command2 command, InterfaceType ifType, UUID msgId) {
        DataBlock mode = toFileKeyMode(command);
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);
        this.listener.writeData(segId, mode, interfaceEnum);
    }

    @Override
    public void transfer(ApduBuffer output, ApduBuffer input, boolean isCmd,
                           InterfaceType ifType, UUID msgId, long tagId, long idMode) {
        // Only SdkRequestException is swallowed, which drops the event without notice. Any other runtime
        // exception still propagates to the caller.
        try {
            // The credential is resolved from input before branching. A command schedules an
            // update; otherwise the output buffer is wrapped as a FileTransferEvent and scheduled
            // as a transfer.
            Credential idInfo = this.listener.resolveCredential(input);
            InterfaceKind interfaceKind = toInterfaceKind(ifType);

            if (isCmd) {
                this.listener.scheduleUpdate(idInfo, interfaceKind, tagId, idMode);
            } else {
                CommandResponse outputRef = new CommandResponse(output.getType(), output.getValue());
                FileTransferEvent eventWrap = new FileTransferEvent(outputRef);
                this.listener.scheduleTransfer(eventWrap, idInfo, interfaceKind, tagId, idMode);
            }
        } catch (SdkRequestException coreException) {
            return;
        }
    }

    /**
     * Same shape as transfer, except that a command cancels the update and a non-command schedules
     * a delete.
     */
    @Override
    public void transferBlock(ApduBuffer output, ApduBuffer input, boolean isCmd,
                         InterfaceType ifType, UUID msgId, long tagId, long idMode) {
        // Mirrors onTransfer: a SdkRequestException discards the event, and other exceptions propagate.
        try {
            Credential idInfo = this.listener.resolveCredential(input);
            InterfaceKind interfaceKind = toInterfaceKind(ifType);

            if (isCmd) {
                this.listener.cancelUpdate(idInfo, interfaceKind, tagId, idMode);
            } else {
                CommandResponse outputRef = new CommandResponse(output.getType(), output.getValue());
                FileTransferEvent eventWrap = new FileTransferEvent(outputRef);
                this.listener.scheduleDelete(eventWrap, idInfo, interfaceKind, tagId, idMode);
            }
        } catch (SdkRequestException coreException) {
            return;
        }
    }

    @Override
    public void cancelSession(UUID msgId, InterfaceType ifType) {
        InterfaceKind interfaceEnum = toInterfaceKind(ifType);

        this.listener.cancelSession(msgId, interfaceEnum);
    }

    /**
     * An unlisted setting falls back to MobileAppIdMode, so an unexpected value is treated as the
     * app mode rather than rejected.
     */
    private IdMode toIdMode(IdModeSetting interfaceIdMode) {
        switch (interfaceIdMode) {
            case MobileAppIdMode:
                return IdMode.MobileAppIdMode;
            case ProjectIdMode:
                return IdMode.ProjectIdMode;
            default:
                return IdMode.MobileAppIdMode;
        }
    }

    private DataBlock toFileKeyMode(Command2 interfaceCmdFileKeyMode) {
        switch (interfaceCmdFileKeyMode) {
            case ENCRYPTED_MACED_FILE_KEYS:
                return DataBlock.ENCRYPTED_MACED_FILE_KEYS;
            case PLAIN:
                return DataBlock.PLAIN;
            default:
                return DataBlock.UNKNOWN;
        }
    }

    /**
     * BLE_CENTRAL, BLE_PERIPHERAL and HCE map by name. Anything else becomes UNKNOWN, which the
     * callers still pass on to the controller.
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
     * InitDone maps to HW_ENABLED and ErrorNotActivated to NOT_HW_ENABLED. Connected, Disconnected
     * and ErrorGeneral share OTHER, which setConfig filters out, while unlisted events become
     * UNKNOWN and are forwarded.
     */
    private ActivationState toInterfaceState(InterfaceEvent interfaceStateEvent) {
        switch (interfaceStateEvent) {
            case InterfaceStateInitDone:
                return ActivationState.HW_ENABLED;
            case InterfaceStateDisabled:
                return ActivationState.DEACTIVATED;
            case InterfaceStateEnabled:
                return ActivationState.ACTIVATED;
            case InterfaceStateConnected:
                return ActivationState.OTHER;
            case InterfaceStateDisconnected:
                return ActivationState.OTHER;
            case InterfaceStateErrorNotSupported:
                return ActivationState.NOT_SUPPORTED;
            case InterfaceStateErrorNotActivated:
                return ActivationState.NOT_HW_ENABLED;
            case InterfaceStateErrorGeneral:
                return ActivationState.OTHER;
            default:
                return ActivationState.UNKNOWN;
        }
    }
}
