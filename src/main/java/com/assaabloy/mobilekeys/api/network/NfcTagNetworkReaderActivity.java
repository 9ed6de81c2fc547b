package com.assaabloy.mobilekeys.api.network;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

/**
 * Started by an NFC tag whose URI names a network reader: while network openings via NFC are
 * enabled, it opens that reader, then closes at once.
 */
public class NfcTagNetworkReaderActivity extends Activity {

    /**
     * Volatile because setEnabled may run on a different thread from the one onCreate reads it on.
     */
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        NfcTagNetworkReaderActivity.enabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // A tag read while disabled, or before the API is initialized, opens nothing.
        if (enabled && uri != null && MobileKeysApi.getInstance().isInitialized()) {
            MobileKeysApi.getInstance().getReaderConnectionController().openNetworkReader(uri.toString());
        }
        // Finishes in every case, so the activity closes whether or not a reader was opened.
        finish();
    }
}
