/*
 * Adapts java.security.SecureRandom to the BlockTransform2 byte-range calls: process copies a
 * range of the input into seed material, and processChecked overwrites a range with fresh random
 * bytes.
 */
package app.codec;

import java.security.SecureRandom;

public class SecureRandomSource extends BlockTransform2 {

  private SecureRandom random = new SecureRandom();


  @Override
  public void process(byte[] seed, short offset, short length) {

    byte[] buffer = new byte[length];
    
    for (int i=0; i<length; i++) {
      buffer[i] = seed[offset+i];
    }

    random.setSeed(buffer);

  }

  @Override
  public void processChecked(byte[] buffer, short offset, short length) 
    throws KeyCodecException {

    byte[] r = new byte[length];
    random.nextBytes(r);

    for (int i=0; i<length; i++) {
      buffer[offset+i] = r[i];
    }

  }
}
