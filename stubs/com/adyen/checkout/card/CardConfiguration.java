// Stand-in for Adyen's card component configuration (drop-in v4, AAR only), under the minified
// names its callers use: b is the builder. There is no card form here, so nothing the builder is
// given is kept.
package com.adyen.checkout.card;

import android.content.Context;

import com.adyen.checkout.core.api.Environment;

import java.util.Locale;

public class CardConfiguration {
    public static class b {
        public b(Context context, String clientKey) {
        }

        public b x(Locale shopperLocale) {
            return this;
        }

        public b y(boolean value) {
            return this;
        }

        public b w(boolean value) {
            return this;
        }

        public b v(Environment environment) {
            return this;
        }

        public CardConfiguration b() {
            return new CardConfiguration();
        }
    }
}
