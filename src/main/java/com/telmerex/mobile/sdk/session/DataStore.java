/*
 * Declares a store of entries and settings. It is opened, checked with isReady, reset and
 * committed. Entries are looked up and removed by file id, record id and reader type, or listed as
 * a whole. All methods except reset, putKey, isSupported and clearBuffer declare
 * DataAccessException.
 */
package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.errors.DataAccessException;
import com.telmerex.mobile.sdk.apdu.ApduBuffer;
import com.telmerex.mobile.sdk.status.Command2;
import com.telmerex.mobile.sdk.status.IdModeSetting;
import com.telmerex.mobile.sdk.status.InterfaceType;
import com.telmerex.mobile.sdk.status.ProtectionLevel;
import com.telmerex.mobile.sdk.status.ReaderConnection;

import java.util.ArrayList;

public interface DataStore {

  String readValue(String value) throws DataAccessException;

  void open() throws DataAccessException;

  void reset();

  void storeBytes(byte[] data, Command2 command, InterfaceType interfaceType)
      throws DataAccessException;

  boolean isReady() throws DataAccessException;

  void putKey(byte[] masterKey) ;

  boolean isSupported(InterfaceType interfaceType);

  ReaderConnection loadEntry(ApduBuffer msgBuffer)
      throws DataAccessException;

  void clearBuffer(byte[] ephemeralKeyData);

  void applySettings(ApduBuffer table,
                            boolean record, boolean slot,
                            boolean index)
      throws DataAccessException;

  void configure(ProtectionLevel table)
      throws DataAccessException;

  boolean hasEntry(long fileId, IdModeSetting recordId,
                          InterfaceType readerType)
      throws DataAccessException;

  void commit()
      throws DataAccessException;


  boolean removeEntry(long fileId, IdModeSetting recordId,
                             InterfaceType readerType)
      throws DataAccessException;

  /**
   * Returns a raw ArrayList, so callers cast its elements themselves.
   */
  ArrayList listEntries()
      throws DataAccessException;
}
