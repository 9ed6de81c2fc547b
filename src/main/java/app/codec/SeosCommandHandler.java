/*
 * Handles one server command in a secure-element transaction. parseMessage decodes the JSON
 * command, reports progress, runs the command's APDU script on the secure element and returns a
 * JSON acknowledgement tagged with a composed command id and the device alias. Poll commands only
 * wait and acknowledge, uninstall commands also remove the applet, and issue, revoke and update
 * commands raise an event on the sink. Subclasses supply exchange; finish records a timestamp for
 * the applet.
 */
package app.codec;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;
import com.google.gson.Gson;

import java.util.Collections;

public abstract class SeosCommandHandler extends AbstractTransaction {

    private final SeosSecureElement secureElement;
    private final DeviceInfo2 deviceInfo;
    public final String sessionId;
    public final String appletId;
    private final EventSink eventSink;
    public SeosCommandHandler(String sessionId, String appletId, DeviceInfo2 deviceInfo, HttpTransport channel, SeosSecureElement secureElement, MobileKeysCallback callback, EventSink eventSink) {
        super(channel, callback);
        this.sessionId = sessionId;
        this.appletId = appletId;
        this.deviceInfo = deviceInfo;
        this.secureElement = secureElement;
        this.eventSink = eventSink;
    }

    public String getAppletId() {
        return appletId;
    }

    /**
     * Blocks the calling thread. An interrupt ends the wait early, and parsing then goes on as if
     * the interval had passed.
     */
    private void pause(long interval) {
        try {
            Thread.sleep(interval);
        } catch (InterruptedException e) {
            // do nothing
        }
    }

    @Override
    public void finish() {
        // Stores the finish time, in milliseconds since the epoch, under the applet id as the key.
        deviceInfo.setStoredLong(appletId, System.currentTimeMillis());
    }

    @Override
    public abstract ChannelResponse exchange(HttpTransport channel) throws ChannelException;

    public String getDeviceIdentifier() {
        return deviceInfo.getStoredAlias();
    }

    public String getSessionId() {
        return sessionId;
    }

    private void applyCommandType(SeosCommandType commandType) {
        // Only these three types produce an event. POLL returns before reaching this method, and
        // any other type, such as UNINSTALL, falls to the default and emits nothing.
        switch (commandType) {
            case ISSUE: {
                eventSink.onEvent(new IssueEvent());
                break;
            }
            case REVOKE: {
                eventSink.onEvent(new RevokeEvent());
                break;
            }
            case UPDATE: {
                eventSink.onEvent(new UpdateEvent());
                break;
            }
            default: {
                // do nothing
            }
        }
    }

    private String encodeCommandId(String commandId) {
        // The returned id is built from this handler's session id and applet id together with the
        // server's command id.
        return SeosUtil.composeId(sessionId, appletId, commandId);
    }

    @Override
    public AbstractTransaction.Parameters parseMessage(String message) throws AbstractTransaction.TransactionException {

        SeosCommand seosCommand = new Gson().fromJson(message, SeosCommand.class);

        // Progress is reported before any other work, and this includes poll commands.
        notifyProgress(ProgressType.fromCommandType(seosCommand.getSeosCommandType()));

        String commandId = encodeCommandId(seosCommand.getCommandId());
        if (seosCommand.getSeosCommandType() == SeosCommandType.POLL) {
            // A poll command never touches the secure element. The thread sleeps for the server's
            // interval, then an OK acknowledgement with an empty APDU list is returned and no
            // event is emitted.
            pause(seosCommand.getPollIntervalMillis());
            SeosAcknowledgement ack = new SeosAcknowledgement().withCommandStatus(CommandStatus.OK).withResponseApdus(Collections.emptyList());
            return new AbstractTransaction.Parameters(new Gson().toJson(ack), commandId, getDeviceIdentifier());
        }

        OfflineScript encodedApdus = OfflineScript.parse(seosCommand.getSnmpApdus());
        // The response APDUs from this run go into the acknowledgement for uninstall commands too,
        // so the server receives them whatever the removal result is.
        OfflineScriptResult decodedApduResponse = secureElement.executeOfflineScript(encodedApdus);

        SeosAcknowledgement seosAcknowledgement = new SeosAcknowledgement()
                .withCommandStatus(CommandStatus.OK)
                .withResponseApdus(decodedApduResponse.getResponseApdus());

        SecureElementConnection.UninstallResult uninstallResult = null;
        if (seosCommand.getSeosCommandType() == SeosCommandType.UNINSTALL) {
            // The uninstall request passes the uninstaller this command's composed id and the
            // acknowledgement JSON built so far.
            AsynchronousUninstallParameters params = new AsynchronousUninstallParameters(commandId, new Gson().toJson(seosAcknowledgement));
            uninstallResult = secureElement.uninstallApplet(params);
            // An asynchronous uninstall ends parsing with a TransactionException, so no
            // acknowledgement is returned here and no event is emitted.
            if (uninstallResult == SecureElementConnection.UninstallResult.ASYNCHRONOUS) {
                throw new AbstractTransaction.TransactionException(StringDecryptor.decryptAlt("", (char)(Xoroshiro128Source.getSeed() ^ 0x948253bf), (char)(Xoroshiro128Source.getSeed() ^ 0x9482534f)), null);
            }
            // Any other non-OK result keeps the response APDUs but marks the acknowledgement
            // FAILED, and the method still returns normally.
            if (uninstallResult != SecureElementConnection.UninstallResult.OK) {
                seosAcknowledgement.setCommandStatus(CommandStatus.FAILED);
            }
        }

        // Events are sent only after the script has run and any uninstall has finished
        // synchronously.
        applyCommandType(seosCommand.getSeosCommandType());

        return new AbstractTransaction.Parameters(new Gson().toJson(seosAcknowledgement), commandId, getDeviceIdentifier());
    }
}
