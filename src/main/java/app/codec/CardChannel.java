package app.codec;

import com.licel.jcardsim.base.a;

/**
 * Operations for exchanging commands with a card through the simulator type a, including wrapping
 * and unwrapping secured data and selecting by serial number.
 */
public interface CardChannel {
    ByteString createByteString(byte[] data, short offset, byte length);
    CardData send(Command2 command);
    CardData transmit(Command2 command) throws CardException;
    CardData receive(ByteString byteString) throws CardException;
    ByteString wrap(ByteString byteString, a simulator, byte[] buffer, short bufferOffset, byte length) throws CardException;
    ByteString unwrap(ByteString byteString, a simulator) throws CardException;
    void setSecurityLevel(byte securityLevel);
    AbstractCodec select(ByteString serialNumber);
    void reset();
    void close();
}
