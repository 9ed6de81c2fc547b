package app.codec;

import com.licel.jcardsim.base.a;

/**
 * Operations on the software card: making AIDs, installing applets (type a) under them, selecting
 * and sending commands, power and protocol.
 */
public interface CardChannel {
    ByteRange transmitRaw(byte[] data, short offset, byte length);
    CardData send(CardCommand command);
    CardData sendRaw(CardCommand command) throws CardException;
    CardData receive(ByteRange byteString) throws CardException;
    ByteRange transmit(ByteRange byteString, a simulator, byte[] buffer, short bufferOffset, byte length) throws CardException;
    ByteRange transmit(ByteRange byteString, a simulator) throws CardException;
    void sendByte(byte securityLevel);
    BaseConfig configure(ByteRange serialNumber);
    void reset();
    void connect();
}
