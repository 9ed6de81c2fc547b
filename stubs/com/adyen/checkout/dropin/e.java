// Stand-in for Adyen's DropIn entry (drop-in v4, AAR only), under the minified names its callers
// use: b starts the drop-in. The payment screen is not rebuilt; b records what it was started
// with, where the host (or a test) reads it.
package com.adyen.checkout.dropin;

import android.app.Activity;
import android.content.Intent;

import com.adyen.checkout.components.model.PaymentMethodsApiResponse;

public class e {
    public static Activity activity;
    public static PaymentMethodsApiResponse paymentMethods;
    public static DropInConfiguration configuration;
    public static Intent resultIntent;

    public static void b(Activity activity, PaymentMethodsApiResponse paymentMethods,
            DropInConfiguration configuration, Intent resultIntent) {
        e.activity = activity;
        e.paymentMethods = paymentMethods;
        e.configuration = configuration;
        e.resultIntent = resultIntent;
    }
}
