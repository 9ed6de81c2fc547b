package com.assaabloy.mobilekeys.api.hce;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

public final class NfcSupportHelper {

    private NfcSupportHelper() {
    }

    /** Whether the device can emulate a card over NFC (HCE). */
    public static boolean supportsNfc(Context context) {
        // Asks only whether the hardware feature exists, not whether NFC is switched on.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION);
    }

    /** HCE is supported and NFC is switched on. */
    public static boolean isNfcHceEnabled(Context context) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        // getDefaultAdapter returns null on devices without NFC, hence the null check.
        return supportsNfc(context) && adapter != null && adapter.isEnabled();
    }
}
