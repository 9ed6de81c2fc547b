package com.telmerex.mobile.sdk.services.nfc.hce;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

/**
 * The card emulation service Android routes the SDK's AIDs to. Each command APDU goes to
 * HceService's callbacks and is answered later, with sendResponseApdu.
 */
public class ApduService extends HostApduService {

    /**
     * The live instance, read by HceService on binder threads; volatile so they see the latest
     * value.
     */
    static volatile ApduService running;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so a newer instance already set stays set.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        HceService.received(apdu);
        // null tells Android the answer comes later through sendResponseApdu.
        return null;
    }

    @Override
    public void onDeactivated(int reason) {
        HceService.deactivated(reason);
    }
}
