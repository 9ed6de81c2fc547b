/*
 * Holds one entry without buffers behind ApduCommand2: an id, a name, data and a tag, with arrays
 * cloned in and out. One constructor sets id, data and tag with an empty name; the other sets name
 * and data with id 0 and an empty tag.
 */
package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.apdu.ApduCommand2;
import com.telmerex.mobile.sdk.alias.CodecUtil;

public class PlainEntry implements ApduCommand2 {

  public PlainEntry(long tagId, byte[] data,
                    byte[] protectionMode) {
    this.tagId = tagId;
    this.data = data.clone();
    this.tag = protectionMode.clone();
    this.key = "";
  }

  @Override
  public long getId() {
    return tagId;
  }

  public PlainEntry(String key, byte[] data) {
    this.tagId = 0;
    this.data = data.clone();
    this.tag = new byte[0];
    this.key = key;
  }

  @Override
  public String getName() {
    return key;
  }

  @Override
  public byte[] getTag() {
    return tag.clone();
  }

  @Override
  public byte[] getData() {
    return data.clone();
  }

  @Override
  public void setData(byte[] data) {
    this.data = data.clone();
  }

  /**
   * Only the id is encoded; the name and tag are not part of these bytes.
   */
  @Override
  public byte[] getIdBytes() {
    try {
      return CodecUtil.longToBytes(tagId);
    } catch (Exception ex) {
      return new byte[0];
    }
  }

  private long tagId;
  private String key;
  private byte[] data;
  private byte[] tag;
}
