/*
 * Holds one stored card entry behind ApduCommand2: a numeric id, a label and key kept as
 * ApduBuffers, and data and tag byte arrays. Byte arrays are cloned on the way in and on the way
 * out, so callers never share them with the entry.
 */
package com.telmerex.mobile.sdk.storage;

import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.apdu.ApduCommand2;
import com.telmerex.mobile.sdk.common.EncodingException;
import com.telmerex.mobile.sdk.alias.CodecUtil;

public class CardEntry implements ApduCommand2 {

  private long entryId;
  private ApduBuffer key;

  public CardEntry(long entryId, byte[] data, ApduBuffer label,
                   ApduBuffer key, byte[] tag) {
    this.entryId = entryId;
    this.data = data.clone();
    this.key = key;
    this.label = label;
    this.tag = tag.clone();
  }

  private byte[] data;

  @Override
  public long getId() {
    return entryId;
  }

  /**
   * In this form the last array becomes the data, the buffer passed as data becomes the key, and
   * the tag starts empty.
   */
  public CardEntry(long entryId, ApduBuffer label, ApduBuffer data,
                   byte[] tag) {
    this.entryId = entryId;
    this.data = tag.clone();
    this.label = label;
    this.key = data;
    this.tag = new byte[0];
  }

  public ApduBuffer getKey() {
    return key;
  }

  @Override
  public String getName() {
    // A label that cannot be decoded gives an empty name instead of an exception.
    try {
      return label.asString();
    } catch (EncodingException exception) {
      return "";
    }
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

  @Override
  public byte[] getIdBytes() {
    // Joins the encoded entry id, the label bytes and the key bytes, in that order. Any failure,
    // such as a null label or key, gives an empty array.
    try {
      byte [] ids = CodecUtil.longToBytes(this.entryId);
      byte [] f = this.label.getBytes();
      byte [] s = this.key.getBytes();

      byte [] combined = new byte[ids.length + f.length + s.length];

      System.arraycopy(ids,0,        combined,0         ,ids.length);
      System.arraycopy(f,0,combined,ids.length,f.length);
      System.arraycopy(s,0,combined,ids.length + f.length, s.length);

      return combined;
    } catch (Exception ex) {
      return new byte[0];
    }
  }

  private ApduBuffer label;
  private byte[] tag;
}
