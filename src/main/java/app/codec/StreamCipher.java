/*
 * Stream cipher contract on top of StreamBase: encrypt and decrypt updates over a byte range,
 * block processing and finalization, header writing and checksum reading, and queries for output,
 * tag, padding and header lengths at a buffer position; each method may throw KeyCodecException.
 */
package app.codec;

public interface StreamCipher extends StreamBase {
  public void updateEncrypt(byte buffer[], short offset, short length)
    throws KeyCodecException;
  public void updateDecrypt(byte buffer[], short offset, short length)
    throws KeyCodecException;
  public short getOutputLength(byte buffer[], short offset) throws KeyCodecException;
  public short getTagLength(byte buffer[], short offset) throws KeyCodecException;
  public void writeHeader(byte buffer[], short offset, short length) 
    throws KeyCodecException;
  public short readChecksum(byte buffer[], short offset) throws KeyCodecException;
  public void processBlock(byte buffer[], short offset, short length) throws KeyCodecException;
  public short getPadding(byte buffer[], short offset)
    throws KeyCodecException;
  public short getHeaderLength(byte buffer[], short offset) throws KeyCodecException;
  public void finalizeBlock(byte buffer[], short offset, short length) throws KeyCodecException;
}
