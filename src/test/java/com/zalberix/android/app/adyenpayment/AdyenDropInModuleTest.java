/*
 * Tests the React Native bridge to Adyen's drop-in checkout under Robolectric. The tests cover
 * starting a payment, closing the drop-in, reporting errors and passing a submitted payment on to
 * JavaScript. Each test calls the module directly and then checks the fields read from e, the host
 * activity and the AdyenDropInListener events that TheApp records. A successful start needs an
 * activity that TheApp's host has resumed, so the success test calls onHostResume before
 * startPayment.
 */
package com.zalberix.android.app.adyenpayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.adyen.checkout.components.k;
import com.adyen.checkout.core.api.Environment;
import com.adyen.checkout.dropin.DropInConfiguration;
import com.adyen.checkout.dropin.e;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.zalberix.android.app.TheApp;

import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdyenDropInModuleTest {
    private final AdyenDropInModule module;

    public AdyenDropInModuleTest() {
        TheApp.host();
        module = TheApp.module(AdyenDropInModule.class);
    }

    /**
     * Records the request code instead of finishing anything, so the test can see which code
     * closeDropIn asked to finish. The value -1 means the method was never called.
     */
    public static class HostActivity extends Activity {
        int finishedRequestCode = -1;

        @Override
        public void finishActivity(int requestCode) {
            finishedRequestCode = requestCode;
        }
    }

    /**
     * Builds a one-entry payment-methods response, {"paymentMethods":[{"type":"scheme"}]}, whose
     * "scheme" type the tests expect to find again after the start.
     */
    private static WritableMap paymentMethods() {
        WritableMap card = new WritableNativeMap();
        card.putString("type", "scheme");
        WritableArray methods = new WritableNativeArray();
        methods.pushMap(card);
        WritableMap json = new WritableNativeMap();
        json.putArray("paymentMethods", methods);
        return json;
    }

    /**
     * Returns the events TheApp has recorded under the AdyenDropInListener name, in the order they
     * were sent, so index 0 is the first one.
     */
    private List<Object> events() {
        return TheApp.events("AdyenDropInListener");
    }

    private ReadableMap event(int index) {
        return (ReadableMap) events().get(index);
    }

    @Test
    public void startsAndClosesTheDropIn() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        TheApp.host().onHostResume(activity);
        // The language "nl" and the country "NL" combine into the nl_NL shopper locale checked
        // below, and 1250 becomes the amount value in EUR.
        module.startPayment("test", "client-key", "NL", paymentMethods(), "EUR", 1250, "nl");
        DropInConfiguration configuration = e.configuration;
        assertSame(activity, e.activity);
        // The "test" environment string must map to Environment.b. The second start below checks
        // that "live" maps to Environment.c.
        assertSame(Environment.b, configuration.environment);
        assertEquals("EUR", configuration.amount.getCurrency());
        assertEquals(1250, configuration.amount.getValue());
        assertEquals(new Locale("nl", "NL"), configuration.shopperLocale);
        assertSame(AdyenDropInModule.AdyenDropInService.class, configuration.serviceClass);
        assertEquals("scheme", e.paymentMethods.paymentMethods.get(0).optString("type"));
        // The result intent must name the launching activity's class, so the drop-in's result
        // comes back to HostActivity.
        assertEquals(HostActivity.class.getName(), e.resultIntent.getComponent().getClassName());

        module.startPayment("live", "client-key", "NL", paymentMethods(), "EUR", 1250, "nl");
        assertSame(Environment.c, e.configuration.environment);
        // Neither successful start sends a listener event, unlike the two failures in the next
        // test.
        assertTrue(events().isEmpty());

        module.closeDropIn();
        // Closing must finish the activity started with DROP_IN_REQUEST_CODE, which the
        // HostActivity override captured.
        assertEquals(AdyenDropInModule.DROP_IN_REQUEST_CODE, activity.finishedRequestCode);
    }

    @Test
    public void reportsDidErrorWithoutAnActivityOrAnAmount() {
        // No activity has resumed yet, so this first start must fail with didError.
        module.startPayment("test", "client-key", "NL", paymentMethods(), "EUR", 1250, "nl");
        TheApp.host().onHostResume(Robolectric.buildActivity(Activity.class).setup().get());
        // An activity is now present, and a null amount is the second failure case. Each failure
        // adds one event, which gives two in total.
        module.startPayment("test", "client-key", "NL", paymentMethods(), "EUR", null, "nl");
        assertEquals(2, events().size());
        assertEquals("didError", event(0).getString("status"));
        assertEquals("didError", event(1).getString("status"));
    }

    @Test
    public void serviceSendsASubmittedPaymentToJs() throws Exception {
        AdyenDropInModule.AdyenDropInService service =
                Robolectric.buildService(AdyenDropInModule.AdyenDropInService.class).create().get();
        JSONObject payment = new JSONObject().put("paymentMethod", new JSONObject().put("type", "scheme"));
        // The payment JSON passed in here must reach JavaScript as a didSubmit event whose
        // dataPayment map mirrors the JSON. It must also come back unchanged as the result string
        // read from service.result.
        service.n(new k(), payment);

        assertEquals("didSubmit", event(0).getString("status"));
        assertEquals("scheme", event(0).getMap("dataPayment").getMap("paymentMethod").getString("type"));
        String result = ((com.adyen.checkout.dropin.service.e.a) service.result).result;
        assertEquals(payment.toString(), new JSONObject(result).toString());
    }
}
