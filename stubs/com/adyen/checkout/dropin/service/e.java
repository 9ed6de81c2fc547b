// Stand-in for Adyen's drop-in service result (drop-in v4, AAR only), under the minified names its
// callers use: a is a finished call with its result text.
package com.adyen.checkout.dropin.service;

public abstract class e {
    public static class a extends e {
        public final String result;

        public a(String result) {
            this.result = result;
        }
    }
}
