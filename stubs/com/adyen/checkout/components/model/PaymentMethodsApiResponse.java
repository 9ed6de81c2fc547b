// Stand-in for Adyen's PaymentMethodsApiResponse (drop-in v4, AAR only): the payment methods the
// shop offers, read from the "paymentMethods" array of the JSON.
package com.adyen.checkout.components.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethodsApiResponse {
    public static final Serializer SERIALIZER = new Serializer();

    public final List<JSONObject> paymentMethods = new ArrayList<>();

    public static class Serializer {
        public PaymentMethodsApiResponse deserialize(JSONObject json) {
            PaymentMethodsApiResponse response = new PaymentMethodsApiResponse();
            JSONArray methods = json.optJSONArray("paymentMethods");
            for (int i = 0; methods != null && i < methods.length(); i++) {
                response.paymentMethods.add(methods.optJSONObject(i));
            }
            return response;
        }
    }
}
