package com.telmerex.mobile.sdk.api;

import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.types.DataBlock;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.types.InterfaceKind;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.common.ApduBuffer;
import com.telmerex.mobile.sdk.model.CardInfo;
import com.telmerex.mobile.sdk.model.ChannelSlot;
import com.telmerex.mobile.sdk.status.ReaderConnection;

import java.util.ArrayList;

/**
 * This low level interface allows to control the LC system directly by issuing commands to the LC interface.
 */

@SuppressWarnings("unused")

public interface LcInterface {

    /**
     * Queries information of the device
     * @param query the information to query
     * @return Devices information as String
     * @throws CardException if an error occurs
     */
    String queryInfo(String query) throws CardException;


    /**
     * gets a list of the available LC files
     * @return File list
     * @throws CardException if an error occurs
     */
    ArrayList listFiles() throws CardException;


    /**
     * Connect to the LC Interface
     * @throws CardException if an error occurs
     */
    void connect()  throws CardException;

    /**
     * Disconnects from LC Interface
     * @throws CardException if an error occurs
     */
    void disconnect()  throws CardException;

    /**
     * Resets the LC Interface
     * @throws CardException if an error occurs
     */
    void reset() throws CardException;

    /**
     * Get LC Interface Card Info
     * @throws CardException if an error occurs
     * @return CardInfo object
     */
    CardInfo getCardInfo() throws CardException;


    /**
     * Send a plain Command Apdu to the selected LC Interface
     * @param apdu Apdu byte array
     * @throws CardException if an error occurs
     */
    void sendPlainData(byte[] apdu) throws CardException;

    /**
     * Exchanges a command with the selected LC Interface
     * @param commandBuffer buffer holding the command
     * @return ReaderConnection object
     * @throws CardException if an error occurs
     */
    ReaderConnection exchangeCommand(ApduBuffer commandBuffer) throws CardException;

    /**
     * Send a encrypted Command Apdu to the selected LC Interface
     * @param apdu Apdu byte array
     * @throws CardException if an error occurs
     */
    void sendEncryptedData(byte[] apdu) throws CardException;

    /**
     * Reads the content of a file asynchronously
     * @param fileNameBuffer name of the file to read
     * @param DataBlock data block
     * @param LcInterface LC interface where to read the data
     */
    void readFileAsync(byte[] fileNameBuffer, DataBlock DataBlock,  InterfaceKind LcInterface) throws CardException;

    /**
     * Selects a file for further read or write operations
     * @param fileName Name of the file to select
     * @param information ID mode
     * @param LcInterface LC interface where to select the file
     */
    boolean selectFile(long fileName, IdMode information, InterfaceKind LcInterface) throws CardException;

    /**
     * Verifies the file name on a tag
     * @param fileName Name of the file to verify
     * @param information ID mode
     * @param LcInterface LC interface where to verify the file
     */
    boolean verifyFile(long fileName, IdMode information, InterfaceKind LcInterface) throws CardException;

    /**
     * Configures the provided credential for further secure messaging
     * @param credential credential to use
     */
    void configure(Credential credential) throws CardException;

    /**
     * Sets the SdkController of this interface.
     * @param controller the SdkController
     */
    void setListener(SdkController controller);

    /**
     * Applies the settings from the provided ChannelSlot object
     * @param lc_properties the object to read the current settings from
     */
    void applySettings(ChannelSlot lc_properties) throws CardException;
}
