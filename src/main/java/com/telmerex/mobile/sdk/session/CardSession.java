package com.telmerex.mobile.sdk.session;

import com.telmerex.mobile.sdk.common.ApduBuffer;
import com.telmerex.mobile.sdk.common.ByteSource;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.status.Command2;
import com.telmerex.mobile.sdk.status.IdModeSetting;
import com.telmerex.mobile.sdk.status.InterfaceEvent;
import com.telmerex.mobile.sdk.status.InterfaceType;

import java.util.UUID;

/**
 * Session operations against a card or reader, keyed by tag ids, reader UUIDs and interface types;
 * several parameter names do not match their types, so go by the types.
 */
public interface CardSession {

  void writeEntry(long tagId, IdModeSetting idMode, InterfaceType readerType);

  void deleteEntry(long tagId, IdModeSetting command,
                          InterfaceType protectionLevel);

  /**
   * Returns whether the challenge in identificationData verified for the given reader type, key
   * buffer and tag UUID.
   */
  boolean verifyChallenge(byte[] identificationData, InterfaceType readerType,
                          ApduBuffer keyAes128Data, UUID tagData);

  void setConfig(InterfaceType interfaceType, InterfaceEvent configuration);

  void updateEntry(UUID readerId,long tagId, IdModeSetting keyLabel,
                          int keySlot,InterfaceType interfaceType);

  void authenticate(byte[] accessId,InterfaceType interfaceType, UUID readerId);

  void sendCommand(InterfaceType baseViews, ByteSource count);

  void readResponse(ErrorInfo callback, UUID interfaceType, InterfaceType count);

  void readConfig(Command2 callback, InterfaceType action, UUID readerId);

  void writeConfig(byte[] callback, Command2 config, InterfaceType action,UUID readerId);

  /**
   * transfer and transferBlock share one parameter list; the boolean flags whether rawCommand is
   * already formatted.
   */
  void transfer(ApduBuffer rawCommand, ApduBuffer completionHandler,
                boolean formattedCommand, InterfaceType interfaceType,UUID readerId,
                long startAddr,long readerId2);

  void transferBlock(ApduBuffer rawCommand, ApduBuffer completionHandler,
                     boolean formattedCommand, InterfaceType interfaceType, UUID readerId,
                     long startAddr, long readerId2);

  /**
   * Ends the session identified by the UUID on the given interface type.
   */
  void cancelSession(UUID reason, InterfaceType cardId);
}
