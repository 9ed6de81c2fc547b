// Stand-in for Adyen's card component configuration (drop-in v4, AAR only), under the minified
// names its callers use: b is the builder. There is no card form here, so the builder's two form
// switches y/w are not kept.
package com.adyen.checkout.card;

import android.content.Context;

import com.adyen.checkout.core.api.Environment;

import java.util.Locale;

public class CardConfiguration {
    public final String clientKey;
    public final Locale shopperLocale;
    public final Environment environment;

    CardConfiguration(b builder) {
        clientKey = builder.clientKey;
        shopperLocale = builder.shopperLocale;
        environment = builder.environment;
    }

    public static class b {
        private final String clientKey;
        private Locale shopperLocale;
        private Environment environment;

        public b(Context context, String clientKey) {
            this.clientKey = clientKey;
        }

        public b x(Locale shopperLocale) {
            this.shopperLocale = shopperLocale;
            return this;
        }

        public b y(boolean value) {
            return this;
        }

        public b w(boolean value) {
            return this;
        }

        public b v(Environment environment) {
            this.environment = environment;
            return this;
        }

        public CardConfiguration b() {
            return new CardConfiguration(this);
        }
    }
}
