// Stand-in for Adyen's drop-in configuration (drop-in v4, AAR only), under the minified names its
// callers use: a is the builder. It keeps the service, amount, environment and locale.
package com.adyen.checkout.dropin;

import android.content.Context;

import com.adyen.checkout.card.CardConfiguration;
import com.adyen.checkout.components.model.payments.Amount;
import com.adyen.checkout.core.api.Environment;

import java.util.Locale;

public class DropInConfiguration {
    public final Class<?> serviceClass;
    public final Amount amount;
    public final Environment environment;
    public final Locale shopperLocale;

    DropInConfiguration(a builder) {
        serviceClass = builder.serviceClass;
        amount = builder.amount;
        environment = builder.environment;
        shopperLocale = builder.shopperLocale;
    }

    public static class a {
        private final Class<?> serviceClass;
        private Amount amount;
        private Environment environment;
        private Locale shopperLocale;

        /**
         * Unlike Adyen's builder, which keeps the client key for its API calls, this stub ignores
         * context and clientKey.
         */
        public a(Context context, Class<? extends com.adyen.checkout.dropin.service.b> serviceClass, String clientKey) {
            this.serviceClass = serviceClass;
        }

        public a s(Amount amount) {
            this.amount = amount;
            return this;
        }

        public a t(Environment environment) {
            this.environment = environment;
            return this;
        }

        /**
         * Adyen adds the card configuration to the drop-in; this stub drops it.
         */
        public a i(CardConfiguration cardConfiguration) {
            return this;
        }

        public a u(Locale shopperLocale) {
            this.shopperLocale = shopperLocale;
            return this;
        }

        public DropInConfiguration b() {
            return new DropInConfiguration(this);
        }
    }
}
