/*
 * Contract for a MAC checker that reports status and readiness, verifies a buffer range and can be
 * reset.
 */
package app.codec;

public interface MessageAuthenticator {

  public byte getStatus();

  public boolean checkMac(byte[] buffer, short offset, byte length)
    throws ArrayIndexOutOfBoundsException, NullPointerException;

  public boolean isReady();

  public void reset();
}
