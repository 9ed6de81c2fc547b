/*
 * Declares a request contract: one method fetches bytes from an endpoint URL with a parameter map
 * and socket factory, and may throw the nested exception, which holds a retry delay.
 */
package com.mixpanel.android.util;

import android.content.Context;

import java.io.IOException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

public interface g {

    class a extends Exception {
        private final int mRetryAfter;

        public a(String message, String retryAfter) {
            super(message);

            int customRetryAfter;
            // A null or non-numeric string makes parseInt throw NumberFormatException, so the
            // delay becomes 0.
            try {
                customRetryAfter = Integer.parseInt(retryAfter);
            } catch (NumberFormatException e) {
                customRetryAfter = 0;
            }
            mRetryAfter = customRetryAfter;
        }

        public int a() {
            return mRetryAfter;
        }
    }

    byte[] a(String endpointUrl, Map params, SSLSocketFactory socketFactory) throws a, IOException;
    boolean b(Context context, f reason);
    void c();
}
