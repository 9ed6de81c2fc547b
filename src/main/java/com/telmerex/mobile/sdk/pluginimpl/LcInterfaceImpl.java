package com.telmerex.mobile.sdk.pluginimpl;

import android.content.Context;

import com.telmerex.mobile.sdk.alias.CodecUtil;
import com.telmerex.mobile.sdk.api.CardException;
import com.telmerex.mobile.sdk.api.LcInterface;
import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.bridge.CallbackDispatcher;
import com.telmerex.mobile.sdk.bridge.DataListener;
import com.telmerex.mobile.sdk.bridge.InterfaceManager;
import com.telmerex.mobile.sdk.connection.ConnectionContext;
import com.telmerex.mobile.sdk.connection.InterfaceController;
import com.telmerex.mobile.sdk.connection.InterfaceException;
import com.telmerex.mobile.sdk.connection.InterfaceRegistry;
import com.telmerex.mobile.sdk.connection.RequestHandler;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.data.CommandResponse;
import com.telmerex.mobile.sdk.error.SdkException;
import com.telmerex.mobile.sdk.events.EventTranslator;
import com.telmerex.mobile.sdk.model.CardInfo;
import com.telmerex.mobile.sdk.model.ChannelSlot;
import com.telmerex.mobile.sdk.session.CardSession;
import com.telmerex.mobile.sdk.status.Command2;
import com.telmerex.mobile.sdk.status.IdModeSetting;
import com.telmerex.mobile.sdk.status.InterfaceStatus;
import com.telmerex.mobile.sdk.status.InterfaceType;
import com.telmerex.mobile.sdk.status.ProtectionLevel;
import com.telmerex.mobile.sdk.status.ReaderConnection;
import com.telmerex.mobile.sdk.storage.DatabaseManager;
import com.telmerex.mobile.sdk.storage.FolderException;
import com.telmerex.mobile.sdk.types.DataBlock;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.types.InterfaceKind;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * The LC plugin: its RF interfaces (BLE central and peripheral, HCE) through InterfaceManager, its
 * events to the core through EventTranslator, its files in the protected plugin database, and the
 * LC messages it exchanges with readers.
 * <p>
 * A reader speaks command APDUs: SELECT of the plugin's AID (HCE), then class 80 with INS 10 to
 * poll for the next LC message queued for it (P1 0 plain, 1 with encrypted file keys; the answer
 * is the message, or nothing, and 9000) and INS 20 to hand over an LC message of its own (the
 * data). The first APDU of a reader binds the interface to it until it leaves; LC messages are
 * queued only for an interface with a reader bound.
 * <p>
 * The reader's requests to the app, class 80 with the data's first P2 bytes the name of the Neon
 * file it names: INS 30 hands over an LC message for the backend (the rest of the data; 9000, or
 * 6F00 when it could not be queued), INS 40 asks for a password (the data is its hash, P2 0),
 * INS 50 writes and INS 60 reads the Neon file, or one of its sub-files when the rest of the data
 * names one (type in eight bytes, then the value).
 * <p>
 * A file is known to the plugin by its name: the type in eight bytes, then the value.
 */
public class LcInterfaceImpl implements LcInterface, DataListener {

    /**
     * Status words end every answer; OK is also appended after a polled message.
     */
    private static final byte[] OK = {(byte) 0x90, 0x00};
    /**
     * Too short an APDU, or a length byte the data does not reach.
     */
    private static final byte[] WRONG_LENGTH = {0x67, 0x00};
    /**
     * Another reader holds the interface; nothing in the APDU was processed.
     */
    private static final byte[] BUSY = {0x69, (byte) 0x85};
    private static final byte[] UNKNOWN_INSTRUCTION = {0x6D, 0x00};
    /**
     * The reader's LC message for the backend could not be queued.
     */
    private static final byte[] NOT_QUEUED = {0x6F, 0x00};

    private final DatabaseManager storage;
    private final InterfaceRegistry registry;
    private final InterfaceManager manager;
    private CallbackDispatcher dispatcher;
    private InterfaceController controller;
    private CardSession session;

    /**
     * Only the registry can fail here; its failure becomes GENERAL_ERROR.
     */
    public LcInterfaceImpl(Context context) throws CardException {
        this.storage = new DatabaseManager(context);
        this.manager = new InterfaceManager(context);
        try {
            this.registry = new InterfaceRegistry();
        } catch (SdkException e) {
            throw failure(InterfaceStatus.GENERAL_ERROR, e.getMessage());
        }
    }

    /**
     * Must run before any call that uses session, dispatcher or controller, which are null until
     * then. They are built in dependency order, and the manager gets its listeners last, so no
     * event arrives before all three exist. A second call replaces all three.
     */
    @Override
    public void setListener(SdkController controller) {
        this.session = new EventTranslator(controller);
        this.dispatcher = new CallbackDispatcher(session, manager);
        this.controller = new InterfaceController(storage, dispatcher, registry);
        manager.setListeners(dispatcher, this, registry);
    }

    /**
     * An LC service request (JSON, the backend's secure element operations) answered on the
     * plugin's files by connection.RequestHandler.
     */
    @Override
    public String queryInfo(String query) throws CardException {
        try {
            // Each request gets a fresh RequestHandler over the same storage and registry; JSON
            // that does not parse becomes GENERAL_ERROR.
            return new RequestHandler(storage, registry).handleRequest(new JSONObject(query)).toString();
        } catch (JSONException e) {
            throw failure(InterfaceStatus.GENERAL_ERROR, e.getMessage());
        }
    }

    /**
     * The names of the files the plugin holds, as the core knows files (without their keys).
     */
    @Override
    public ArrayList listFiles() throws CardException {
        ArrayList names = new ArrayList();
        for (Object id : storedFiles()) {
            byte[] bytes = ((ApduBuffer) id).getBytes();
            // Ids under eight bytes have no type and are left out; fileName would throw on them.
            if (bytes.length >= 8) {
                names.add(fileName(bytes));
            }
        }
        return names;
    }

    @Override
    public void connect() {
        manager.init();
    }

    /**
     * Closes the database, forgets the readers and files and takes every RF interface down.
     */
    @Override
    public void disconnect() throws CardException {
        try {
            controller.close();
        } catch (InterfaceException e) {
            throw failure(e);
        }
    }

    /**
     * Brings the RF interfaces up; once they are, it does nothing.
     */
    @Override
    public void reset() {
        manager.init();
    }

    @Override
    public CardInfo getCardInfo() {
        return new CardInfo(dispatcher.isConnected(InterfaceType.HCE), dispatcher.isConnected(InterfaceType.BLE_CENTRAL),
                dispatcher.isConnected(InterfaceType.BLE_PERIPHERAL));
    }

    /**
     * The device id key: what reader ids over BLE are made with.
     */
    @Override
    public void sendPlainData(byte[] deviceIdKey) {
        controller.setRxData(deviceIdKey);
    }

    /**
     * The SDK version, which a request with a wrong API version is told.
     */
    @Override
    public void sendEncryptedData(byte[] sdkVersion) {
        controller.setTxData(sdkVersion);
    }

    /**
     * The plugin's connection for a file; FILE_NOT_FOUND when the plugin does not hold it.
     */
    @Override
    public ReaderConnection exchangeCommand(com.telmerex.mobile.sdk.common.ApduBuffer fileNameKey) throws CardException {
        try {
            // The core's file name becomes the plugin's id: the type in eight big-endian bytes,
            // then the value.
            return controller.getConnection(fileId(fileNameKey.getType(), fileNameKey.getValue()));
        } catch (InterfaceException e) {
            throw failure(e);
        }
    }

    /**
     * Queues an LC message for the reader bound to the interface; it gets it when it polls.
     */
    @Override
    public void readFileAsync(byte[] message, DataBlock mode, InterfaceKind kind) throws CardException {
        InterfaceType type = toType(kind);
        ConnectionContext context = registry.getInterface(type);
        // A suspended context is one with a reader bound; without one nothing is queued and
        // GENERAL_ERROR is thrown.
        if (context == null || !context.isSuspended()) {
            throw failure(InterfaceStatus.GENERAL_ERROR, "No reader connected on " + kind);
        }
        try {
            // Any DataBlock but ENCRYPTED_MACED_FILE_KEYS goes out plain.
            controller.transmit(message, mode == DataBlock.ENCRYPTED_MACED_FILE_KEYS ? Command2.ENCRYPTED_MACED_FILE_KEYS : Command2.PLAIN, type);
        } catch (InterfaceException e) {
            throw failure(e);
        }
    }

    /**
     * Activates the RF interface for the id.
     */
    @Override
    public boolean selectFile(long id, IdMode mode, InterfaceKind kind) throws CardException {
        try {
            return dispatcher.activate(id, toSetting(mode), toType(kind));
        } catch (InterfaceException e) {
            throw failure(e);
        }
    }

    /**
     * Deactivates the RF interface for the id.
     */
    @Override
    public boolean verifyFile(long id, IdMode mode, InterfaceKind kind) {
        return dispatcher.deactivate(id, toSetting(mode), toType(kind));
    }

    /**
     * An active deployed file is connected for secure messaging; whether the plugin holds it stays
     * as the database says.
     */
    @Override
    public void configure(Credential credential) throws CardException {
        // A Neon file without a file id has no LC file in the plugin.
        if (!credential.hasFileName()) {
            return;
        }
        // Presence comes from the database, so a credential for a file not yet deployed registers
        // absent but connected.
        ApduBuffer id = fileId(credential.getFileName().getType(), credential.getFileName().getValue());
        try {
            register(id, storage.getEntry(id) != null, true);
        } catch (FolderException e) {
            throw failure(InterfaceStatus.GENERAL_ERROR, e.getMessage());
        }
    }

    /**
     * Opens the plugin database with the device's security category, moving in what an older
     * plugin left in its file store, and takes its files into the plugin's view.
     */
    @Override
    public void applySettings(ChannelSlot category) throws CardException {
        try {
            // UNKNOWN opens unprotected; every other category must have a ProtectionLevel of the
            // same name, or valueOf throws IllegalArgumentException.
            storage.configureProtection(category == ChannelSlot.UNKNOWN ? ProtectionLevel.NO_PROTECTION : ProtectionLevel.valueOf(category.name()));
            // Loaded only after the protection it is opened with is configured.
            storage.loadDatabase();
        } catch (FolderException e) {
            throw failure(InterfaceStatus.GENERAL_ERROR, e.getMessage());
        }
        // Every stored file is registered present but not connected; configure marks the connected
        // ones.
        for (Object id : storedFiles()) {
            register((ApduBuffer) id, true, false);
        }
    }

    /**
     * What a reader only hands over; over HCE every APDU wants its answer, which goes back here.
     */
    @Override
    public void onDataReceived(long ref, IdModeSetting idMode, InterfaceType transportType, UUID transportId, byte[] data) {
        byte[] answer = exchangeData(ref, idMode, transportType, transportId, data);
        // Over BLE the answer is dropped; status words travel back only over HCE.
        if (transportType == InterfaceType.HCE) {
            manager.sendPayload(transportType, ref, idMode, transportId, answer);
        }
    }

    @Override
    public byte[] exchangeData(long ref, IdModeSetting idMode, InterfaceType transportType, UUID transportId, byte[] apdu) {
        // The registry must hold a context for every transport type that delivers data.
        ConnectionContext context = registry.getInterface(transportType);
        // A reader with another id, or any reader on an unbound interface, must bind first; the
        // bound reader goes straight on.
        if (!context.isSuspended() || !context.getSessionId().equals(transportId)) {
            // Refused means another reader holds the interface.
            if (!registry.bindUuid(context, transportId)) {
                return BUSY;
            }
            // The binding reader's ref and id mode are kept on the context and reported to the
            // core.
            context.setSequenceNumber(ref);
            context.setProtocol(idMode);
            session.updateEntry(transportId, ref, idMode, 0, transportType);
        }
        // Every APDU from the bound reader touches the context, malformed ones included.
        context.touch();
        // CLA, INS, P1 and P2 must be present before any branch reads them.
        if (apdu.length < 4) {
            return WRONG_LENGTH;
        }
        // Any SELECT (00 A4) gets 9000.
        if (apdu[0] == 0x00 && apdu[1] == (byte) 0xA4) {
            return OK;
        }
        // P1 1 asks for encrypted file keys, any other P1 means plain; only INS 10 and 20 use it.
        Command2 mode = apdu[2] == 1 ? Command2.ENCRYPTED_MACED_FILE_KEYS : Command2.PLAIN;
        if (apdu[0] == (byte) 0x80 && apdu[1] == 0x10) {
            // The core hears of the poll before the queue is read.
            session.readConfig(mode, transportType, transportId);
            // pollPayload must return an empty array, not null, when nothing is queued; then the
            // answer is just 90 00. A 5-byte message gives 7 bytes ending 90 00.
            byte[] message = context.pollPayload(mode);
            byte[] answer = Arrays.copyOf(message, message.length + 2);
            System.arraycopy(OK, 0, answer, message.length, 2);
            return answer;
        }
        if (apdu[0] == (byte) 0x80 && apdu[1] == 0x20) {
            // Lc is byte 4 and the data runs from byte 5. Example: 80 20 00 00 03 AA BB CC hands
            // over AA BB CC; bytes past Lc are ignored.
            if (apdu.length < 5 || apdu.length < 5 + (apdu[4] & 0xFF)) {
                return WRONG_LENGTH;
            }
            session.writeConfig(Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)), mode, transportType, transportId);
            return OK;
        }
        // Only 80 with INS 30, 40, 50 or 60 goes on. INS is a signed byte, so 80 and above come
        // out negative and fail the 30 bound.
        if (apdu[0] != (byte) 0x80 || apdu[1] < 0x30 || apdu[1] > 0x60 || apdu[1] % 0x10 != 0) {
            return UNKNOWN_INSTRUCTION;
        }
        // P2 is the length of the name at the start of the data.
        int nameLength = apdu[3] & 0xFF;
        // A name needs its eight-byte type, except for INS 40, and must fit inside Lc. Example: 80
        // 50 00 0A 0C is a 10-byte name (type and two value bytes) and two more data bytes.
        if (apdu.length < 5 || apdu.length < 5 + (apdu[4] & 0xFF) || (apdu[1] != 0x40 && nameLength < 8) || nameLength > (apdu[4] & 0xFF)) {
            return WRONG_LENGTH;
        }
        byte[] data = Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF));
        if (apdu[1] == 0x40) {
            // The data is the password hash; P2 plays no further part.
            session.authenticate(data, transportType, transportId);
            return OK;
        }
        com.telmerex.mobile.sdk.common.ApduBuffer file = fileName(Arrays.copyOf(data, nameLength));
        // What follows the name: the message for INS 30, a sub-file name for 50 and 60.
        byte[] rest = Arrays.copyOfRange(data, nameLength, data.length);
        if (apdu[1] == 0x30) {
            return session.verifyChallenge(rest, transportType, file, transportId) ? OK : NOT_QUEUED;
        }
        // Fewer than eight bytes left means no sub-file, so the Neon file itself is meant.
        com.telmerex.mobile.sdk.common.ApduBuffer subFile = rest.length < 8 ? null : fileName(rest);
        // transfer: a file written or a sub-file read; transferBlock: a file read or a sub-file written
        if ((apdu[1] == 0x50) == (subFile == null)) {
            // idMode goes as its ordinal, so IdModeSetting's order is part of this call.
            session.transfer(subFile, file, subFile == null, transportType, transportId, ref, idMode.ordinal());
        } else {
            session.transferBlock(subFile, file, subFile == null, transportType, transportId, ref, idMode.ordinal());
        }
        return OK;
    }

    /**
     * Eight big-endian bytes of type, then the value: 00 00 00 00 00 00 00 02 41 42 is type 2,
     * value 41 42. Under eight bytes getLong throws BufferUnderflowException, so callers check the
     * length.
     */
    private static com.telmerex.mobile.sdk.common.ApduBuffer fileName(byte[] name) {
        return new com.telmerex.mobile.sdk.common.ApduBuffer(new CommandResponse(ByteBuffer.wrap(name).getLong(), Arrays.copyOfRange(name, 8, name.length)), new byte[0]);
    }

    /**
     * A raw list of ApduBuffer ids; callers cast each element.
     */
    private ArrayList storedFiles() throws CardException {
        try {
            return controller.listReaders();
        } catch (InterfaceException e) {
            throw failure(e);
        }
    }

    private void register(ApduBuffer id, boolean present, boolean connected) throws CardException {
        try {
            controller.registerConnection(id, false, present, connected);
        } catch (InterfaceException e) {
            throw failure(e);
        }
    }

    /**
     * Inverse of fileName: type 2 with value 41 42 gives the ten bytes 00 00 00 00 00 00 00 02 41
     * 42.
     */
    private static ApduBuffer fileId(long type, byte[] value) {
        return new ApduBuffer(ByteBuffer.allocate(8 + value.length).putLong(type).put(value).array());
    }

    /**
     * A kind without an interface of its own maps to UNKNOWN.
     */
    private static InterfaceType toType(InterfaceKind kind) {
        switch (kind) {
            case BLE_CENTRAL:
                return InterfaceType.BLE_CENTRAL;
            case BLE_PERIPHERAL:
                return InterfaceType.BLE_PERIPHERAL;
            case HCE:
                return InterfaceType.HCE;
            default:
                return InterfaceType.UNKNOWN;
        }
    }

    private static IdModeSetting toSetting(IdMode mode) {
        // Anything but ProjectIdMode, null included, maps to MobileAppIdMode.
        return mode == IdMode.ProjectIdMode ? IdModeSetting.ProjectIdMode : IdModeSetting.MobileAppIdMode;
    }

    /**
     * Keeps the interface's own error code rather than GENERAL_ERROR.
     */
    private static CardException failure(InterfaceException e) {
        return new CardException(CodecUtil.createError(e.getErrorCode(), e.getDetailMessage()));
    }

    private static CardException failure(InterfaceStatus status, String message) {
        return new CardException(CodecUtil.createError(status, message));
    }
}
