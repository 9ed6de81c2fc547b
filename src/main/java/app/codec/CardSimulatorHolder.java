package app.codec;

import com.licel.jcardsim.base.a;

import java.util.ArrayList;
import java.util.List;

/**
 * The software card that {@link AsyncCardChannel} drives, one per process: the applets installed by
 * AID, the AID whose applet runs, power and the protocol. Its applets take only
 * their install parameters, so a command other than SELECT by AID is answered 6D00.
 */
public final class CardSimulatorHolder {
    private static final short SW_NO_ERROR = (short) 0x9000;
    private static final short SW_FILE_NOT_FOUND = (short) 0x6A82;
    private static final short SW_INS_NOT_SUPPORTED = (short) 0x6D00;

    /**
     * Created once by init and kept for the life of the process. The static methods below use it
     * without a null check, so init must run first.
     */
    private static Simulator simulator;

    private CardSimulatorHolder() {
    }

    /**
     * Synchronized so that racing first calls build a single Simulator. Later calls keep the
     * applets that are already installed.
     */
    public static synchronized void init() {
        if (simulator == null) {
            simulator = new Simulator();
        }
    }

    public static Simulator getSimulator() {
        return simulator;
    }

    /** The AID made of length bytes of data from offset. */
    public static ByteRange transmitRaw(byte[] data, short offset, byte length) {
        return new ByteRange(data, offset, length);
    }

    /** Selects the applet installed under the AID: 9000, or 6A82 when there is none. */
    public static CardData receive(ByteRange aid) {
        // An unknown AID leaves the active AID as it was.
        if (simulator.configure(aid) == null) {
            return new CardData(new byte[0], SW_FILE_NOT_FOUND);
        }
        simulator.setActive(aid);
        return new CardData(new byte[0], SW_NO_ERROR);
    }

    public static CardData send(CardCommand command) {
        byte[] apdu = command.getBytes();
        // SELECT by AID: 00 A4 04 xx Lc AID
        if (apdu.length > 5 && apdu[1] == (byte) 0xA4 && apdu[2] == 4) {
            // The AID follows the 5-byte header and is Lc (apdu[4]) bytes long. For example, 00 A4
            // 04 00 07 plus 7 bytes gives offset 5, length 7.
            return receive(new ByteRange(apdu, (short) 5, apdu[4]));
        }
        return new CardData(new byte[0], SW_INS_NOT_SUPPORTED);
    }

    public static CardData sendRaw(CardCommand command) {
        return send(command);
    }

    /** Selects the protocol; the card answers alike under each. */
    public static void sendByte(byte protocol) {
    }

    /** The card's state. */
    public static final class Simulator {
        private final List<BaseConfig> applets = new ArrayList<>();
        private ByteRange active;

        /** Installs the applet under the AID, in place of one already there. */
        public void setAttributes(ByteRange aid, a applet) {
            // When no applet is installed, configure gives null. The list only ever holds new
            // entries, so remove(null) removes nothing and this acts as a plain add.
            applets.remove(configure(aid));
            applets.add(new BaseConfig(aid, applet));
        }

        /** The AID that is active now. */
        public ByteRange openSession() {
            return active;
        }

        public void setActive(ByteRange aid) {
            active = aid;
        }

        public a getHandler(ByteRange aid) {
            BaseConfig installed = configure(aid);
            return installed == null ? null : installed.applet;
        }

        /** The applet installed under the AID, or null. */
        public BaseConfig configure(ByteRange aid) {
            for (BaseConfig installed : applets) {
                // The first match wins. Since setAttributes keeps one entry per AID, there is no
                // other match.
                if (installed.aid.equals(aid)) {
                    return installed;
                }
            }
            return null;
        }

        /** Powers the card down with nothing active; the installed applets stay. */
        public void reset() {
            // Only the selection is dropped; the next SELECT makes an applet active again.
            active = null;
        }

        public void powerOn() {
        }
    }
}
