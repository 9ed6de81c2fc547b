package com.telmerex.mobile.sdk.pluginimpl;

import android.content.Context;

import com.telmerex.mobile.sdk.api.CardException;
import com.telmerex.mobile.sdk.api.LcInterface;
import com.telmerex.mobile.sdk.common.ApduBuffer;
import com.telmerex.mobile.sdk.common.ErrorDetail;
import com.telmerex.mobile.sdk.common.ErrorInfo;
import com.telmerex.mobile.sdk.core.SdkController;
import com.telmerex.mobile.sdk.credential.Credential;
import com.telmerex.mobile.sdk.model.CardInfo;
import com.telmerex.mobile.sdk.model.ChannelSlot;
import com.telmerex.mobile.sdk.status.InterfaceStatus;
import com.telmerex.mobile.sdk.status.ReaderConnection;
import com.telmerex.mobile.sdk.types.DataBlock;
import com.telmerex.mobile.sdk.types.IdMode;
import com.telmerex.mobile.sdk.types.InterfaceKind;

import java.util.ArrayList;

/**
 * The SDK's LC interface until the plugin (bridge.InterfaceManager with BLE and HCE) is in the
 * build: it takes the SDK's settings, holds no files and has no RF interface, so every reader
 * operation fails.
 */
public class LcInterfaceImpl implements LcInterface {

    public LcInterfaceImpl(Context context) {
    }

    @Override
    public String queryInfo(String query) throws CardException {
        throw failure(InterfaceStatus.GENERAL_ERROR);
    }

    @Override
    public ArrayList listFiles() {
        return new ArrayList();
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void reset() {
    }

    @Override
    public CardInfo getCardInfo() {
        return new CardInfo(false, false, false);
    }

    @Override
    public void sendPlainData(byte[] apdu) {
    }

    @Override
    public ReaderConnection exchangeCommand(ApduBuffer commandBuffer) throws CardException {
        throw failure(InterfaceStatus.FILE_NOT_FOUND);
    }

    @Override
    public void sendEncryptedData(byte[] apdu) {
    }

    @Override
    public void readFileAsync(byte[] fileNameBuffer, DataBlock dataBlock, InterfaceKind lcInterface) throws CardException {
        throw failure(InterfaceStatus.GENERAL_ERROR);
    }

    @Override
    public boolean selectFile(long fileName, IdMode information, InterfaceKind lcInterface) throws CardException {
        throw failure(InterfaceStatus.ACTIVATE_INTERFACE_ERROR);
    }

    @Override
    public boolean verifyFile(long fileName, IdMode information, InterfaceKind lcInterface) throws CardException {
        throw failure(InterfaceStatus.DEACTIVATE_INTERFACE_ERROR);
    }

    @Override
    public void configure(Credential credential) {
    }

    @Override
    public void setListener(SdkController controller) {
    }

    @Override
    public void applySettings(ChannelSlot settings) {
    }

    private CardException failure(InterfaceStatus status) {
        return new CardException(new ErrorInfo(ErrorInfo.ApiErrorType.PLUGIN_ERROR,
                new ErrorDetail(status.getCode(), "No RF interface in this build")));
    }
}
