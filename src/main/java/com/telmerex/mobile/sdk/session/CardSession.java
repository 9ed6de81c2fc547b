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
 * Session operations against a card or reader, keyed by handle ids, message UUIDs and interface
 * types.
 */
public interface CardSession {

  void writeEntry(long handleId, IdModeSetting idMode, InterfaceType ifType);

  void deleteEntry(long handleId, IdModeSetting idMode,
                          InterfaceType ifType);

  /**
   * Returns whether the challenge in segId verified for the given interface type, output buffer
   * and message UUID.
   */
  boolean verifyChallenge(byte[] segId, InterfaceType ifType,
                          ApduBuffer output, UUID msgId);

  void setConfig(InterfaceType ifType, InterfaceEvent eventEnum);

  void updateEntry(UUID msgId,long handleId, IdModeSetting idMode,
                          int progressIndex,InterfaceType ifType);

  void authenticate(byte[] segId,InterfaceType ifType, UUID msgId);

  void sendCommand(InterfaceType ifType, ByteSource interfaceOption);

  void readResponse(ErrorInfo error, UUID msgId, InterfaceType ifType);

  void readConfig(Command2 command, InterfaceType ifType, UUID msgId);

  void writeConfig(byte[] segId, Command2 command, InterfaceType ifType,UUID msgId);

  /**
   * transfer and transferBlock share one parameter list; isCmd is set when there is no output
   * buffer.
   */
  void transfer(ApduBuffer output, ApduBuffer input,
                boolean isCmd, InterfaceType ifType,UUID msgId,
                long tagId,long idMode);

  void transferBlock(ApduBuffer output, ApduBuffer input,
                     boolean isCmd, InterfaceType ifType, UUID msgId,
                     long tagId, long idMode);

  /**
   * Ends the session identified by the UUID on the given interface type.
   */
  void cancelSession(UUID msgId, InterfaceType ifType);
}
